package at.grid.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Ownerless, modeless dialog holding one centred message. It is already visible when the
 * constructor returns.
 */
public class MessageWindow extends JDialog
{
    JLabel messageLabel = new JLabel();
    boolean closed;

    public MessageWindow(String title, String message)
    {
        // The cast selects the Frame overload; a bare null would be ambiguous between the Frame,
        // Dialog and Window constructors.
        super((java.awt.Frame)null, title, Dialog.ModalityType.MODELESS);

        // setting layout for JDialog
        this.getContentPane().setLayout(new BorderLayout(30, 30));

        // setting other properties
        messageLabel.setText(message);

        // centers text horizontal
        messageLabel.setHorizontalAlignment(JLabel.CENTER);

        // adding label to JDialog
        this.getContentPane().add(messageLabel,BorderLayout.CENTER);

        // adjusting size of JDialog window to the preferred size of components (JLabel)
        this.pack();

        // will display the MessageWindow 50% bigger as required by components
        this.setSize((int)(this.getWidth()*1.5),(int)(this.getHeight()*1.5));

        // location where the JDialog will be displayed
        this.setLocation(100,100);
        this.setVisible(true);
        this.closed = false;
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public static void main(String args[])
    {
        MessageWindow mw = new MessageWindow("please wait", "loading ...");
    }

    public void close()
    {
        this.dispose();
    }

    /**
     * closed is set here, so it becomes true on close(), on a window close through
     * DISPOSE_ON_CLOSE and on any direct dispose call.
     */
    public void dispose()
    {
        super.dispose();
        this.closed = true;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void setMessage(String message)
    {
        messageLabel.setText(message);
        // pack fits the window to the new text and drops the constructor's 50% enlargement.
        this.pack();
    }


}
