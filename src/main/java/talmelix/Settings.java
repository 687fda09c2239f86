package talmelix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Settings window
 *
 * Holds the addresses, ports, interval and switches that the main window hands to the
 * worker. Apply hides the window and flags the settings for the main window's timer.
 */
public class Settings extends JFrame {

    // Addresses: editable lists filled from the interfaces of this machine
    JComboBox<String> localAddress = new JComboBox<String>();
    JComboBox<String> broadcastAddress = new JComboBox<String>();

    // Ports and interval, the worker's own defaults
    JTextField localPort = new JTextField("32110");
    JTextField targetPort = new JTextField("31110");
    JTextField interval = new JTextField("5");

    // Switches, the worker's own defaults
    JCheckBox send = new JCheckBox("Send", true);
    JCheckBox receive = new JCheckBox("Receive", true);
    JCheckBox reply = new JCheckBox("Reply", false);

    JButton apply = new JButton("Apply");

    // Line that says why the settings were not applied
    JLabel message = new JLabel(" ");

    // Set by Apply, cleared when the timer reads it
    private final AtomicBoolean newSettings = new AtomicBoolean(false);

    public Settings() {
        localAddress.setEditable(true);
        broadcastAddress.setEditable(true);
        // Nothing is selected yet, so the first item of each list is: 0.0.0.0 and the first
        // broadcast address found
        refreshLists();

        JPanel pane = new JPanel(new GridLayout(0, 2, 5, 5));
        pane.setBorder(new EmptyBorder(10, 10, 10, 10));
        pane.add(new JLabel("Local address"));
        pane.add(localAddress);
        pane.add(new JLabel("Broadcast address"));
        pane.add(broadcastAddress);
        pane.add(new JLabel("Local port"));
        pane.add(localPort);
        pane.add(new JLabel("Target port"));
        pane.add(targetPort);
        pane.add(new JLabel("Interval (s)"));
        pane.add(interval);
        pane.add(send);
        pane.add(receive);
        pane.add(reply);
        pane.add(apply);
        message.setBorder(new EmptyBorder(0, 10, 10, 10));
        add(pane, BorderLayout.CENTER);
        add(message, BorderLayout.SOUTH);

        // Ports and interval are checked here: the timer parses them with parseInt, and an
        // exception there would stop the main window's updates for good
        apply.addActionListener(new ActionListener() {
            @Override public void actionPerformed(final ActionEvent event) {
                try {
                    Integer.parseInt(getLocalPort());
                    Integer.parseInt(getTargetPort());
                    Integer.parseInt(getInterval());
                } catch (NumberFormatException ex) {
                    message.setText("Not applied: ports and interval must be whole numbers");
                    pack();
                    return;
                }
                message.setText(" ");
                setVisible(false);
                newSettings.set(true);
            }
        });
        pack();
    }

    /*
     * Fills the address lists from the IPv4 addresses of the interfaces. What was selected or
     * typed stays.
     */
    void refreshLists() {
        Object local = localAddress.getEditor().getItem();
        Object bcast = broadcastAddress.getEditor().getItem();
        localAddress.removeAllItems();
        broadcastAddress.removeAllItems();

        // 0.0.0.0 binds to all interfaces, the only way to receive broadcasts on Linux
        localAddress.addItem("0.0.0.0");
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                e.hasMoreElements();) {
                    for (InterfaceAddress i : e.nextElement().getInterfaceAddresses()) {
                        if (i.getAddress() instanceof Inet4Address) {
                            localAddress.addItem(i.getAddress().getHostAddress());
                            if (i.getBroadcast() != null)
                                broadcastAddress.addItem(i.getBroadcast().getHostAddress());
                        }
                    }
            }
        } catch (SocketException ex) {
            message.setText("Failed to get local addresses");
        }
        broadcastAddress.addItem("255.255.255.255");

        if (!local.toString().isEmpty()) localAddress.setSelectedItem(local);
        if (!bcast.toString().isEmpty()) broadcastAddress.setSelectedItem(bcast);
    }

    /*
     * True once after each Apply
     */
    public boolean newSettingsToApply() {
        return newSettings.getAndSet(false);
    }

    // The addresses as shown, typed or selected
    public String getLocalAddress() {
        return localAddress.getEditor().getItem().toString();
    }

    public String getBroadcastAddress() {
        return broadcastAddress.getEditor().getItem().toString();
    }

    public String getLocalPort() {
        return localPort.getText();
    }

    public String getTargetPort() {
        return targetPort.getText();
    }

    public String getInterval() {
        return interval.getText();
    }

    public Boolean getReply() {
        return reply.isSelected();
    }

    public Boolean getSend() {
        return send.isSelected();
    }

    public Boolean getReceive() {
        return receive.isSelected();
    }
}
