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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Objects;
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

/**
 * <P>Example Java application to demonstrate the use of the RenvoRa class</P>
 */
public class Demo extends JApplet implements ActionListener, FocusListener
{
  private static final long serialVersionUID = 1L;
  boolean runningAsApplet = false;
  private JTextField fTextfieldIP;  // Textfield to enter the TCPIP address
  private JTextField fTextfieldPAR1;  // Textfield to show and enter the value of PAR_1
  private JRadioButton fRadioT9;    // Radio button for T9
  private JRadioButton fRadioT10;   // Radio button for T10
  private JRadioButton fRadioT11;   // Radio button for T11

  private RenvoRaDevice fRenvoRa; // RenvoRaDevice object
  private volatile boolean fRenvoRaBooted; // If true then we are connected to an RenvoRa system (also read by the timer's thread)
  private Timer timer; // Polls PAR_1, cancelled when an applet is destroyed

  /**
   * Small inner class to read PAR_1 periodically out of the RenvoRa system
   * and set the value into the textfield PAR1. Of course this shouldn't be done
   * if the user is actually entering a new value for PAR_1 into the textfield.
   */
  class DemoTimerTask extends TimerTask
  {
    public void run()
    {
      try
      {
        // This runs on the Timer's own thread every second. The focus check keeps a poll from
        // overwriting a value the user is typing into the PAR_1 field.
        // The value is read here and put into the field on the event thread.
        if((fRenvoRaBooted) && (fTextfieldPAR1.hasFocus() == false))
        {
          final String par1 = Integer.toString(fRenvoRa.Get_Par(1));
          SwingUtilities.invokeLater(() -> fTextfieldPAR1.setText(par1));
        }
      }
      catch(RenvoRaCommunicationError ex)
      {
        // A failed read stops polling and disables Set until a later Boot succeeds.
        fRenvoRaBooted = false;
        ex.printStackTrace(); // Not displayed in GUI because we get here every second
      }
    }
  }

//
//  Methods of an applet
//

  public void init()
  {
    runningAsApplet = true;
    showUIapplet();
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void destroy()
  {
    if(timer != null)
      timer.cancel();
  }

  public void focusLost(FocusEvent e)
  {
  }

  public void focusGained(FocusEvent e)
  {
  }

  /**
   * Method to react on the push of the "Boot" and "Set" buttons
   */
  public void actionPerformed(ActionEvent e)
  {
    if(e.getActionCommand().equals("boot")) // Boot has been pushed
    {
      // This is cleared before any attempt, so a boot that fails or is abandoned leaves polling
      // and Set disabled.
      fRenvoRaBooted = false;
      try
      {
        if(fRenvoRa == null)
          fRenvoRa = new RenvoRaDevice();
        String ip = fTextfieldIP.getText();
        // An empty IP field does nothing, and the system stays marked as not booted.
        if(!ip.equals(""))
        {
          // Try to remove any previously added device number
          fRenvoRa.Remove_Entry(1);
          // Add a device list entry for the IP number
          fRenvoRa.Add_Entry(1, InetAddress.getByName(ip), "", 1000, 6543);
          // Device number 1 must match the entry number used in Remove_Entry and Add_Entry above.
          fRenvoRa.Set_DeviceNo(1);
          String basePathName;
          if(new File("/etc/renvora/ADWINDIR").exists())
          {
            try
            {
              BufferedReader reader = new BufferedReader(new FileReader("/etc/renvora/ADWINDIR"));
              // Only the first line of the file is used. For example, "/usr/local/renvora" gives
              // "/usr/local/renvora/share/btl/"; an empty file gives "/share/btl/".
              basePathName = Objects.toString(reader.readLine(), "") + "/share/btl/";
              reader.close();
            }
            catch(IOException ioe)
            {
              JOptionPane.showMessageDialog(this, "I/O-Error when reading from /etc/renvora/ADWINDIR -\n" + ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
              // This returns without booting, so fRenvoRaBooted stays false.
              return;
            }
          }
          else if(new File("/opt/renvora/share/btl").exists())
            basePathName = "/opt/renvora/share/btl/";
          else
            basePathName = "c:\\adwin\\";
          try
          {
            if(fRadioT9.isSelected())
            {
              // Boot T9
              fRenvoRa.Boot(basePathName + "renvora9.btl");
            }
            else if(fRadioT10.isSelected())
            {
              // Boot T10
              fRenvoRa.Boot(basePathName + "renvora10.btl");
            }
            else
            {
              // Boot T11
              fRenvoRa.Boot(basePathName + "renvora11.btl");
            }
          }
          catch(RenvoRaCommunicationError ace)
          {
            // Code 200 falls back to the BTL file in the JAR. Any other code goes to the outer
            // catch, which shows it in a dialog.
            if(ace.getCode() == 200)
            {
              if(!bootFromJARFile())
                return; // No BTL file found, so the system stays marked as not booted
            }
            else
              throw ace;
          }
          fRenvoRaBooted = true; // No exception catched, so we booted correctly - we say so
        }
      }
      catch(IOException ex) // UnknownHostException, or an I/O error when booting from the JAR archive
      {
        JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch(RenvoRaCommunicationError ex)
      {
        JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch(SecurityException ex) // No application privileges? Try to boot from JAR archive
      {
        // File access can be refused, for example in an applet sandbox, so the JAR copy of the BTL
        // file is tried instead.
        try
        {
          fRenvoRaBooted = bootFromJARFile();
        }
        catch(RenvoRaCommunicationError | IOException ace)
        {
          JOptionPane.showMessageDialog(this, ace, "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    else if(e.getActionCommand().equals("SetPar")) // Set PAR-1 pushed?
    {
      if(fRenvoRaBooted)
      {
        try
        {
          fRenvoRa.Set_Par(1, Integer.parseInt(fTextfieldPAR1.getText()));
        }
        catch(RenvoRaCommunicationError ex)
        {
          JOptionPane.showMessageDialog(this, "Error when setting PAR_1 - " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          fRenvoRaBooted = false;
        }
        catch(NumberFormatException ex)
        {
          JOptionPane.showMessageDialog(this, "Error when setting PAR_1 - " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * This method tries to boot an RenvoRa system by RenvoRa FileSystem from an
   * BTL file stored in the JAR archive. This is needed for applet booting or
   * booting a stand-alone JAR application
   * @return true if the system was booted, false if no BTL file was found
   */
  boolean bootFromJARFile() throws RenvoRaCommunicationError, IOException
  {
    URL resURL;
    // The same radio selection as the disk boot picks the file. T11 is the fallback when neither
    // T9 nor T10 is selected.
    if(fRadioT9.isSelected())
      resURL = getClass().getClassLoader().getResource("renvora9.btl");
    else if(fRadioT10.isSelected())
      resURL = getClass().getClassLoader().getResource("renvora10.btl");
    else
      resURL = getClass().getClassLoader().getResource("renvora11.btl");
    // A null URL means the resource is not on the class loader's path. No boot is attempted.
    if(resURL == null)
    {
      JOptionPane.showMessageDialog(this,
          "BTL files could neither be found on your disk nor in the JAR archive\n" +
          "Please check your RenvoRa installation",
          "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // Boot the Renvora system from a URL taken from the JAR archive
    fRenvoRa.Boot(resURL);
    return true;
  }

  /**
   * UI initialization in case of applet usage
   */
  private void showUIapplet()
  {
    Container cp = getContentPane();
    showUI(cp);
  }

  /**
   * UI initialization in case of application usage
   */
  private void showUIapplication()
  {
    // This only affects frames created afterwards, so it must come before new JFrame().
    JFrame.setDefaultLookAndFeelDecorated(true);
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setLocation(100, 100);
    frame.setTitle("RenvoRa Java Demo");
    Container cp = frame.getContentPane();
    showUI(cp);
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * UI initialization for application and applet
   */
  private void showUI(Container cp)
  {
    // Both the applet and the application paths go through here, so each of them starts the
    // polling timer.
    fRenvoRaBooted = false;
    GridBagLayout gb = new GridBagLayout();
    Insets insets = new Insets(4, 4, 4, 4);
    cp.setLayout(gb);
    JLabel label = new JLabel("IP address");
    // Labels sit in column 0. Input controls span columns 1-2, except on the PAR_1 row, where the
    // Set button takes column 2.
    cp.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
    fTextfieldIP = new JTextField(16);
    cp.add(fTextfieldIP, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
    label = new JLabel("Processor");
    cp.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
    JPanel panel = new JPanel();
    fRadioT9 = new JRadioButton("T9");
    fRadioT9.setActionCommand("T9");
    // The radio commands match neither "boot" nor "SetPar". A change of selection only matters at
    // the next Boot.
    fRadioT9.addActionListener(this);
    // The initial selection together with the ButtonGroup keeps exactly one processor selected.
    fRadioT9.setSelected(true);
    panel.add(fRadioT9);
    fRadioT10 = new JRadioButton("T10");
    fRadioT10.setActionCommand("T10");
    fRadioT10.addActionListener(this);
    panel.add(fRadioT10);
    fRadioT11 = new JRadioButton("T11");
    fRadioT11.setActionCommand("T11");
    fRadioT11.addActionListener(this);
    panel.add(fRadioT11);
    ButtonGroup group = new ButtonGroup();
    group.add(fRadioT9);
    group.add(fRadioT10);
    group.add(fRadioT11);
    cp.add(panel, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    JButton button = new JButton("Boot");
    button.setActionCommand("boot");
    button.addActionListener(this);
    cp.add(button, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    label = new JLabel("PAR_1");
    cp.add(label, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
    fTextfieldPAR1 = new JTextField(10);
    fTextfieldPAR1.addFocusListener(this);
    cp.add(fTextfieldPAR1, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
    JButton jb = new JButton("Set");
    jb.setActionCommand("SetPar");
    jb.addActionListener(this);
    cp.add(jb, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    // Create our Timer Task
    DemoTimerTask demott = new DemoTimerTask();
    // new Timer() starts a non-daemon thread. The application ends through EXIT_ON_CLOSE, an applet's
    // destroy cancels it.
    timer = new Timer();
    // Schedule timer task to run each second. Of course this should better be based on an event
    timer.schedule(demott, 0, 1000);
  }

  public static void main(String[] args)
  {
    // Run as an application, init() is never called, so runningAsApplet stays false.
    Demo demo = new Demo();
    demo.showUIapplication();

  }
}
