/*
 * A small Swing program that runs either as an applet or as a standalone window and drives a
 * RenvoRa device over the network. showUI builds the form and starts a one-second timer;
 * actionPerformed boots the device from a BTL file picked by the processor radio button, or writes
 * PAR_1. DemoTimerTask reads PAR_1 back into the form. Both threads share fRenvoRa and the
 * volatile fRenvoRaBooted flag. The flag turns true only after a boot succeeds, and either thread
 * clears it on a communication error, so setting and polling do nothing until the next successful
 * boot.
 */
package de.renvora.examples;

import de.renvora.driver.RenvoRaCommunicationError;
import de.renvora.driver.RenvoRaDevice;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/****************************************************************/
/*
        Hier ein kleines GUI Testprogramm zur Demonstration der Thread fähigkeiten
        unter Java
*/
/****************************************************************/

public class Demo extends JApplet implements ActionListener,FocusListener {

    private JTextField fTextfieldIP;
    private JTextField fTextfieldPAR1;
    /**
     * Grouped in showUI so that one button is selected at a time, with T9 as the default. The
     * selection is read only when "boot" is handled.
     */
    private JRadioButton fRadioT9,fRadioT10,fRadioT11;
    /**
     * Created on the first "boot" with a non-empty address and reused by later boots, by "SetPar"
     * and by the timer task.
     */
    private RenvoRaDevice fRenvoRa;
    // Read by the timer's thread, so a change on the event thread is seen at its next run.
    private volatile boolean fRenvoRaBooted;
    /**
     * Set by showUI. It stays null if the UI was never built, hence the null check in destroy.
     */
    private Timer fTimer;
                                                                                            
    /**
     * Applet entry point; main uses showUIapplication instead.
     */
    public void init(){
        showUIapplet();
    }

    public void start(){
    }

    public void stop(){
    }
                                                                                            
    public void destroy(){
        // Stops the polling thread that showUI started, so no Get_Par calls run after the applet
        // is gone.
        if (fTimer!=null) fTimer.cancel();
    }

    /**
     * The PAR_1 field registers this listener, but the timer task checks focus itself through
     * hasFocus.
     */
    public void focusLost(FocusEvent e){
    }

    public void focusGained(FocusEvent e){
    }

    /**
     * Dispatches on the action command. The radio buttons send "T9", "T10" or "T11", which match
     * neither branch, so choosing a processor only takes effect at the next boot.
     */
    public void actionPerformed(ActionEvent e){
        InputStream is;
        ClassLoader cl;
        URL btlURL;
        String strIP,workingdir="",adwindir;
        FileReader f;
                                                                                            
	if (e.getActionCommand().equals("boot")) { 
            // Cleared first so that any return or error below leaves the device marked as not
            // booted and the timer idle.
            fRenvoRaBooted=false;
            try {
                if (fRenvoRa==null) {fRenvoRa=new RenvoRaDevice();}
                strIP=fTextfieldIP.getText();
                // With an empty address field, nothing is configured or booted and the flag stays
                // false.
                if (!strIP.equals("")){
                    // Entry 1 is removed and then added again, so repeated boots point it at the
                    // newly typed host. getByName can throw UnknownHostException, which the outer
                    // handler shows.
                    fRenvoRa.Remove_Entry(1);
                    fRenvoRa.Add_Entry(1,InetAddress.getByName(strIP),"",1000,6543);
                    fRenvoRa.Set_DeviceNo(1);                        
                    // I.e. we are on a Linux machine
                    if ((new File("/opt/renvora/share/btl")).exists()) 
                        adwindir="/opt/renvora/share/btl/";
                    else if ((new File("/etc/renvora/ADWINDIR")).exists()) {
                        try {
                            f=new FileReader("/etc/renvora/ADWINDIR");
                            // The array starts zero-filled, so for a short file the scan below
                            // stops at the first unread slot.
                            char pfad[]=new char[500];
                            f.read(pfad,0,500);
                            f.close();
                            int i=0;
                            // Takes the first line of the file as the installation directory. For
                            // example, the content "/usr/local/renvora\n" gives adwindir
                            // "/usr/local/renvora/share/btl/".
                            while (pfad[i]!='\000' && pfad[i]!='\n' && pfad[i]!='\r'){
                                workingdir=workingdir + pfad[i++];
                            }
                            adwindir=workingdir+"/share/btl/";
                        }
                        catch(IOException ioe){javax.swing.JOptionPane.showMessageDialog(this, "I/O-Error when reading from /etc/renvora/ADWINDIR -\n"+ioe.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    // I.e. we are on a Windows machine
                    else adwindir="c:\\adwin\\";
                    // T11 is the fallback branch, so renvora11.btl is used whenever neither T9 nor
                    // T10 is selected.
                    try {
                        if (fRadioT9.isSelected()) {
                            fRenvoRa.Boot(adwindir+"renvora9.btl");
                        }
                        else if (fRadioT10.isSelected()) {
                            fRenvoRa.Boot(adwindir+"renvora10.btl");
                        }
                        else {
                            fRenvoRa.Boot(adwindir+"renvora11.btl");
                        }
                    }
                    catch (de.renvora.driver.RenvoRaCommunicationError ace) {
                        // Only error code 200 falls back to loading the BTL file from the class
                        // path. Any other code is rethrown and shown by the outer handler, leaving
                        // fRenvoRaBooted false.
                        if (ace.getCode()==200) {
                            // Fallback path: the same file name is looked up as a resource on the
                            // class path, e.g. inside the JAR.
                            is=null;
                            btlURL=null;
                            String btlfilename=null;
                            try {
                                if (fRadioT9.isSelected()) {
                                    cl=this.getClass().getClassLoader();		      
                                    btlfilename="renvora9.btl";
                                    btlURL=cl.getResource("renvora9.btl");
                                }
                                else if (fRadioT10.isSelected()) {
                                    cl=this.getClass().getClassLoader();		      
                                    btlfilename="renvora10.btl";
                                    btlURL=cl.getResource("renvora10.btl");
                                }
                                else {
                                    cl=this.getClass().getClassLoader();		      
                                    btlfilename="renvora11.btl";
                                    btlURL=cl.getResource("renvora11.btl");
                                }
                                // getResource returns null when no such resource exists, so
                                // neither the disk nor the class path held the file.
                                if (btlURL==null) {
                                    javax.swing.JOptionPane.showMessageDialog(this, "BTL files could neither be found on your disk nor in the JAR archive\nPlease check your RenvoRa installation", "Error", JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                is=btlURL.openStream();
                                // The whole stream is read up to its end; available() may report
                                // less than the full length, e.g. for an entry of a JAR archive.
                                byte btlbuffer[]=is.readAllBytes();
                                is.close();
                                // Boots from the bytes in memory, passing the name along with
                                // them.
                                fRenvoRa.Boot(btlbuffer,btlfilename);
                            }
                            catch(IOException ioe){
                                javax.swing.JOptionPane.showMessageDialog(this, "I/O-Error reading from JAR file -\n"+ioe.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                        else throw ace;
                    }
                    // Reached only when one of the Boot calls returned without throwing. Every
                    // failure path above returns or throws first.
                    fRenvoRaBooted=true;
                }
            } 
            catch(UnknownHostException uhe) {
                // Thrown by getByName when the typed host cannot be resolved.
                javax.swing.JOptionPane.showMessageDialog(this, uhe, "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            catch(RenvoRaCommunicationError ace) {
                javax.swing.JOptionPane.showMessageDialog(this, ace , "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        else if (e.getActionCommand().equals("SetPar") && fRenvoRaBooted) {
            // Text such as "12a" or an empty field makes parseInt throw NumberFormatException.
            // That error is reported, but the device stays marked as booted.
            try {fRenvoRa.Set_Par(1,Integer.parseInt(fTextfieldPAR1.getText()));}
            catch (RenvoRaCommunicationError ace) {
                javax.swing.JOptionPane.showMessageDialog(this, "Error when setting PAR_1 - "+ace.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
                // A communication failure stops the timer's polling until the next successful
                // boot.
                fRenvoRaBooted=false;
            }
            catch (NumberFormatException nfe) {
                javax.swing.JOptionPane.showMessageDialog(this, "Error when setting PAR_1 - "+nfe.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showUIapplet(){
        showUI(getContentPane());
    }

    private void showUIapplication() {
        // Must be called before the frame is created to affect it.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame();
        // EXIT_ON_CLOSE ends the JVM when the window closes. That matters because new Timer() runs
        // a non-daemon thread that would otherwise keep the process alive.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocation(100,100);
        frame.setTitle("RenvoRa Java Demoprogram");
        showUI(frame.getContentPane());
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Fills the given container with a three-column grid: labels in column 0 and controls in
     * columns 1–2. It then starts the polling timer. The flag is reset here because no device has
     * been booted yet.
     */
    private void showUI(Container container) {
        fRenvoRaBooted=false;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        Insets gbcInsets = new Insets(4,4,4,4);
        container.setLayout(layout);
                                                                                            
        JLabel LabelIP=new JLabel("IP address");
        // Anchor GridBagConstraints.EAST right-aligns the labels in column 0.
        container.add(LabelIP,new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE,gbcInsets,0,0));
        fTextfieldIP=new JTextField(16);
        // The address field spans columns 1 and 2, lining up with the radio panel and the Boot
        // button below it.
        container.add(fTextfieldIP,new GridBagConstraints(1,0,2,1,1.0,1.0,gbc.CENTER,gbc.NONE,gbcInsets,0,0));
        
        JLabel LabelProcessor=new JLabel("Processor");
        container.add(LabelProcessor,new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE,gbcInsets,0,0));

        JPanel panelRadioProcessors=new JPanel();
        fRadioT9  =new JRadioButton("T9");
        fRadioT9.setActionCommand("T9");
        fRadioT9.addActionListener(this);
        fRadioT9.setSelected(true);
        panelRadioProcessors.add(fRadioT9);

        fRadioT10  =new JRadioButton("T10");
        fRadioT10.setActionCommand("T10");
        fRadioT10.addActionListener(this);
        panelRadioProcessors.add(fRadioT10);

        fRadioT11  =new JRadioButton("T11");
        fRadioT11.setActionCommand("T11");
        fRadioT11.addActionListener(this);
        panelRadioProcessors.add(fRadioT11);

        // Makes the three buttons mutually exclusive. Adding them to the panel alone would let
        // several be selected at once.
        ButtonGroup groupRadioProcessors=new ButtonGroup();
        groupRadioProcessors.add(fRadioT9);
        groupRadioProcessors.add(fRadioT10);
        groupRadioProcessors.add(fRadioT11);

        container.add(panelRadioProcessors,new GridBagConstraints(1,1,2,1,1.0,1.0,gbc.WEST,GridBagConstraints.NONE,gbcInsets,0,0));

        JButton ButtonBoot=new JButton("Boot");
        ButtonBoot.setActionCommand("boot");
        ButtonBoot.addActionListener(this);
        // Spans both control columns and, with HORIZONTAL fill, stretches to their full width.
        container.add(ButtonBoot,new GridBagConstraints(1,2,2,1,1.0,1.0,gbc.CENTER,GridBagConstraints.HORIZONTAL,gbcInsets,0,0));

        JLabel LabelPAR1=new JLabel("PAR_1");
        container.add(LabelPAR1,new GridBagConstraints(0,3,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE,gbcInsets,0,0));

        fTextfieldPAR1=new JTextField(10);
        fTextfieldPAR1.addFocusListener(this);

        // The PAR_1 field sits in column 1 and the Set button in column 2 of the same row, so this
        // row, unlike the ones above, splits the control columns.
        container.add(fTextfieldPAR1,new GridBagConstraints(1,3,1,1,1.0,1.0,gbc.WEST,gbc.NONE,gbcInsets,0,0));
        JButton ButtonSet=new JButton("Set");
        ButtonSet.setActionCommand("SetPar");
        ButtonSet.addActionListener(this);
        container.add(ButtonSet,new GridBagConstraints(2,3,1,1,1.0,1.0,gbc.WEST,gbc.NONE,gbcInsets,0,0));
        // The first run is immediate, then it repeats every 1000 ms. Each call of showUI starts
        // its own timer; an applet's destroy cancels it.
        DemoTimerTask dtt=new DemoTimerTask();
        (fTimer=new Timer()).schedule(dtt,0,1000); 
    }

    public static void main(String[] args){ 
        new Demo().showUIapplication();
    }
                                                                                            
    /**
     * Runs on the Timer's own thread, not on the Swing event thread. It shares fRenvoRa and the
     * flag with actionPerformed.
     */
    class DemoTimerTask extends TimerTask{
        public void run(){
            try {
                // The field is not overwritten while it has focus, so a value being typed for
                // "Set" is kept.
                // The value is read on the timer's thread and put into the field on the event thread.
                if (fRenvoRaBooted && !fTextfieldPAR1.hasFocus()) {
                    // The device is queried on the timer's thread, so a slow reply does not block
                    // the GUI.
                    final String par1=Integer.toString(fRenvoRa.Get_Par(1));
                    SwingUtilities.invokeLater(() -> fTextfieldPAR1.setText(par1));
                }
            }
            catch (RenvoRaCommunicationError ace) {
                // Clearing the flag stops further polling until a new boot succeeds. The error is
                // printed rather than shown in a dialog because this code is not on the event
                // thread.
                fRenvoRaBooted=false;
               System.out.println(ace);
            }
        }
    }
}
