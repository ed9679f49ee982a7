/*
 * Downloads a list of files over HTTP into given directories while showing a Swing progress
 * window, then launches a follow-up command and ends the JVM. main passes two encoded strings, a
 * file list and a callback, to the two-argument constructor. That constructor turns "#_SPACE_#"
 * into spaces, splits the strings into updateFiles and callBack, and starts a background thread
 * that executes run. run fetches each entry through getFile, which feeds the progress bar, and
 * then calls runCallBackAndExit; a failed download and the Cancel button take the same exit path.
 * When an argument is missing, main falls back to a frame that only shows a "No Updates Found."
 * dialog, and closing that dialog ends the process.
 */
package fenvorio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jvnet.substance.SubstanceDefaultLookAndFeel;
import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.painter.WaveGradientPainter;
import org.jvnet.substance.skin.BusinessBlackSteelSkin;

public class PDUpdater extends JFrame implements Runnable {

    /**
     * Filled by parseUpdateFiles; each element has the form "uri##fileName##saveDirectory", and
     * getFile joins directory and name by plain concatenation, so "u##a.jar##/opt/app/" writes
     * /opt/app/a.jar, while a directory without a trailing separator is fused with the name.
     */
    public String[] updateFiles;
    /**
     * Filled by parseCallBack: element 0 is a command line split on single spaces, and element 1
     * is appended whole as one final argument, so it may itself contain spaces.
     */
    public String[] callBack;
    /**
     * The thread is created with every instance, but only the two-argument constructor starts it,
     * after both arrays are parsed, because run reads updateFiles.
     */
    public Thread thread = new Thread(this);

    /**
     * Builds the main frame too but never shows it; only the dialog appears, and its close handler
     * exits the process.
     */
    public PDUpdater() {
        initComponents();
        centerFrame();
        noUpdates.pack();
        noUpdates.setLocationRelativeTo(null);
        noUpdates.setVisible(true);
    }

    /** Creates new form PDUpdater */
    public PDUpdater(String _updateFiles, String _callBack) {
        initComponents();
        centerFrame();

        // Any exception here, for example a null argument, is printed and the thread is never
        // started, so the frame stays open with nothing downloading until it is closed or
        // cancelled.
        try {
            //Callback
            _callBack = _callBack.replaceAll("#_SPACE_#", " ");
            parseCallBack(_callBack);

            //Files from web
            _updateFiles = _updateFiles.replaceAll("#_SPACE_#", " ");
            parseUpdateFiles(_updateFiles);

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Centers the window on the screen
     */
    public void centerFrame() {
        // Needs the packed size, which is why it runs after initComponents; a 1920x1080 screen and
        // a 420x150 frame give the location (750, 465).
        Dimension dim = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        setLocation((dim.width - bounds.width) / 2,
                (dim.height - bounds.height) / 2);
    }

    /**
     * Ends the process with status 0 whether exec succeeds or throws; exec does not wait for the
     * child, so the launched command keeps running after this JVM exits.
     */
    public final void runCallBackAndExit() {
        try {
            System.out.println(callBack[0] + " \"" + callBack[1] + "\"");
            // Each space-separated token becomes one argument with no quote handling; callBack
            // ["java -jar app.jar", "/opt/my app"] yields the command java, -jar, app.jar,
            // "/opt/my app".
            String[] command = callBack[0].split(" ");
            command = Arrays.copyOf(command, command.length + 1);
            command[command.length - 1] = callBack[1];
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        System.exit(0);
    }

    private void parseUpdateFiles(String value) {
        // Entries must be split on "##_##" before run splits each one on "##", because the outer
        // separator itself contains "##".
        updateFiles = value.split("##_##");
    }

    private void parseCallBack(String value) {
        // Pieces beyond the second are ignored; with fewer than two, reading callBack[1] in
        // runCallBackAndExit throws, and the catch there still exits.
        callBack = value.split("##");
    }

    /*
     * Sets the JProgressBars value
     * @param newValue is updated value for progress bar
     */
    protected void updateProgressBar(final int newValue) {
        // Posted to the event thread because the value comes from the download thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(newValue);
            }
        });
    }

    protected void setProgressBarString(final String newValue) {
        // Also posted to the event thread, for the same reason as updateProgressBar.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setString(newValue);
            }
        });
    }

    /*
     * Sets the JProgressBars maximum
     * @param newValue is the new maximum for the progress bar
     */
    private void setProgressBarMaximum(int newValue) {
        // The maximum is the response content length, so the running byte count fills the bar
        // exactly at end of body.
        progressBar.setMaximum(newValue);
    }

    /*
     * Downloads uri to saveDirectory + fileName, updating the progress bar
     * @throws Exception
     */
    private void getFile(String uri, String fileName, String saveDirectory) throws Exception {
        // Any non-200 status, read error or short body is rethrown as a plain Exception that
        // carries only the original message; the finally block releases the connection and closes
        // the output file in every case.
        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod(uri);
        FileOutputStream out = null;
        try {
            if (client.executeMethod(get) != HttpStatus.SC_OK) {
                throw new Exception(get.getStatusLine().toString());
            }
            InputStream in = get.getResponseBodyAsStream();
            out = new FileOutputStream(saveDirectory + fileName);
            // When the server sends no length this is -1; the maximum becomes -1 and the length
            // check below is skipped.
            long fileSize = get.getResponseContentLength();
            this.setProgressBarMaximum((int) fileSize);

            int counter = 0;
            byte[] b = new byte[16 * 1024];
            int bytes = 0;
            // read returns -1 only at end of stream. Progress is posted after each chunk of up to
            // 16 KiB, so a 40,000-byte body posts 16384, 32768 and then 40000.
            while ((bytes = in.read(b)) >= 0) {
                out.write(b, 0, bytes);
                counter += bytes;
                this.updateProgressBar(counter);
            }
            // With a declared length of 40000 and only 30000 bytes received, this throws "Received
            // 30000 of 40000 bytes".
            if (fileSize >= 0 && counter != fileSize) {
                throw new Exception("Received " + counter + " of " + fileSize + " bytes");
            }

            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();

            // The caller receives only the message; the full stack trace has already been printed
            // above.
            throw new Exception("" +
                    e.getMessage());
        } finally {
            get.releaseConnection();
            if (out != null) {
                // The stream may already be closed on success; a second close on a
                // FileOutputStream has no effect.
                out.close();
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Builds both the no-updates dialog and the main frame; pack runs last so that
        // centerFrame, called next by each constructor, reads real bounds.
        noUpdates = new JDialog();
        topPanelNoUpdates = new JPanel();
        headerLabelNoUpdates = new JLabel();
        iconLabelNoUpdates = new JLabel();
        mainPanel = new JPanel();
        topPanel = new JPanel();
        headerLabel = new JLabel();
        bottomPanel = new JPanel();
        progressBar = new JProgressBar();
        cancelButton = new JButton();
        statusLabel = new JLabel();

        // DISPOSE_ON_CLOSE is what makes windowClosed fire, and that handler exits the JVM.
        noUpdates.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        noUpdates.setTitle("Updater");
        noUpdates.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                noUpdatesWindowClosed(evt);
            }
        });

        headerLabelNoUpdates.setBackground(new Color(0, 0, 0));
        headerLabelNoUpdates.setFont(new Font("Arial", Font.BOLD, 14));
        headerLabelNoUpdates.setText("No Updates Found.");

        iconLabelNoUpdates.setIcon(new ImageIcon(getClass().getResource("/fenvorio/Download.png"))); // NOI18N

        GroupLayout topPanelNoUpdatesLayout = new GroupLayout(topPanelNoUpdates);
        topPanelNoUpdates.setLayout(topPanelNoUpdatesLayout);
        topPanelNoUpdatesLayout.setHorizontalGroup(
            topPanelNoUpdatesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanelNoUpdatesLayout.createSequentialGroup()
                .addContainerGap()
                .add(iconLabelNoUpdates)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(headerLabelNoUpdates)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        topPanelNoUpdatesLayout.setVerticalGroup(
            topPanelNoUpdatesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanelNoUpdatesLayout.createSequentialGroup()
                .add(topPanelNoUpdatesLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(headerLabelNoUpdates, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .add(iconLabelNoUpdates))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout noUpdatesLayout = new GroupLayout(noUpdates.getContentPane());
        noUpdates.getContentPane().setLayout(noUpdatesLayout);
        noUpdatesLayout.setHorizontalGroup(
            noUpdatesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanelNoUpdates, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        noUpdatesLayout.setVerticalGroup(
            noUpdatesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanelNoUpdates, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Closing the main frame ends the process without running the callback, unlike Cancel.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Application Updater");
        setAlwaysOnTop(true);

        topPanel.setBackground(Color.gray);

        headerLabel.setFont(new Font("Arial Black", Font.PLAIN, 18)); // NOI18N
        headerLabel.setForeground(new Color(255, 255, 255));
        headerLabel.setText("Updater");

        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanelLayout.createSequentialGroup()
                .add(20, 20, 20)
                .add(headerLabel)
                .addContainerGap(334, Short.MAX_VALUE))
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, topPanelLayout.createSequentialGroup()
                .addContainerGap(20, Short.MAX_VALUE)
                .add(headerLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        bottomPanel.setBackground(new Color(255, 255, 255));

        progressBar.setBackground(new Color(51, 255, 51));

        cancelButton.setBackground(new Color(255, 255, 255));
        cancelButton.setFont(new Font("Arial", Font.PLAIN, 11)); // NOI18N
        cancelButton.setText("Cancel");
        // Cancel runs the callback at once, even mid-download; System.exit inside it also stops
        // the download thread.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        statusLabel.setFont(new Font("Arial", Font.BOLD, 14)); // NOI18N
        statusLabel.setText("Please wait while updates are being downloaded.");

        GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(bottomPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(bottomPanelLayout.createSequentialGroup()
                        .add(progressBar, GroupLayout.PREFERRED_SIZE, 324, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 24, Short.MAX_VALUE)
                        .add(cancelButton))
                    .add(statusLabel))
                .addContainerGap())
        );
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(bottomPanelLayout.createSequentialGroup()
                .add(statusLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(bottomPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(cancelButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(topPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(bottomPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .add(topPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }

    private void noUpdatesWindowClosed(WindowEvent evt) {
        System.exit(0);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        runCallBackAndExit();
    }

    /*
     * Downloads every update file, then runs the callback and exits
     */
    public void run() {
        while (true) {
            try {
                // Delays the first request by one second.
                Thread.sleep(1000);

                try {
                    for (int i = 0; i < updateFiles.length; i++) {
                        // An entry with fewer than three "##" fields throws
                        // ArrayIndexOutOfBoundsException at the next line, which is caught below
                        // just like a failed download.
                        String[] updateFile = updateFiles[i].split("##");
                        System.out.println("uri=" + updateFile[0] + ", fileName=" + updateFile[1] + ", saveLocation=" + updateFile[2]);

                        getFile(updateFile[0], updateFile[1], updateFile[2]);
                    }
                } catch (Exception e){
                    // Files fetched before the failure stay on disk and later entries are skipped,
                    // yet the callback command is still launched.
                    e.printStackTrace();
                    // Abort the update if any file fails
                    runCallBackAndExit();
                }

                // The message stays visible for the two-second sleep before the callback runs.
                statusLabel.setText("Sucessfully updated application!");
                Thread.sleep(2000);
                runCallBackAndExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects args[0] as the encoded file list and args[1] as the encoded callback; a missing
     * argument throws inside the runnable and leads to the no-updates dialog instead.
     */
    public static void main(String[] args) {
        try {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // These system properties are set before the Substance look and feel is
                        // installed; if installation fails, the system look and feel is tried.
                        System.setProperty("substancelaf.useDecorations", "");
                        System.setProperty("sun.awt.noerasebackground", "true");
                        System.setProperty("substancelaf.noExtraElements", "");
                        UIManager.setLookAndFeel(
                                new SubstanceDefaultLookAndFeel());
                        SubstanceLookAndFeel.setCurrentGradientPainter(new WaveGradientPainter());
                        SubstanceLookAndFeel.setSkin(new BusinessBlackSteelSkin());
                    } catch (Exception ex) {
                        try {
                            //If Substance is not available, fall back to the system look and feel.
                            UIManager.setLookAndFeel(
                                    UIManager.getSystemLookAndFeelClassName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Applies only to frames created afterwards, so it must precede construction
                    // of PDUpdater.
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    try {
                        new PDUpdater(args[0], args[1]).setVisible(true);
                    } catch (Exception e) {
                        new PDUpdater();
                    }
                }
            });
        } catch (Exception e) {
            // Only reached if invokeLater itself throws; exceptions inside the runnable happen on
            // the event thread and never arrive here.
            System.out.println("no updates.");
        }
    }

    /**
     * All of these components are created in initComponents, which both constructors call first,
     * so none of them is null afterwards.
     */
    private JDialog noUpdates;
    private JPanel topPanelNoUpdates;
    private JLabel headerLabelNoUpdates;
    private JLabel iconLabelNoUpdates;
    private JPanel mainPanel;
    private JPanel topPanel;
    private JLabel headerLabel;
    private JPanel bottomPanel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    private JLabel statusLabel;
}
