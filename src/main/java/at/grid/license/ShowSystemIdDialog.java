/*
 * Shows a license's system IDs in a dialog as one "key: value" line each, or a fixed German notice
 * when no license is given. The constructor builds the Swing components through initComponents
 * before filling the text area. main opens the dialog on the event thread and ends the process
 * once its window is closed.
 */
package at.grid.license;

import java.awt.event.WindowEvent;
import java.util.Map;

public class ShowSystemIdDialog extends javax.swing.JDialog {

    /** Creates the dialog listing the system IDs of the given license */
    public ShowSystemIdDialog(java.awt.Frame parent, boolean modal, GridLicense license) {
        super(parent, modal);
        // Has to run before the text is set, because it creates fldSystemIds; calling setText
        // earlier would dereference a null field.
        initComponents();
        
        setTitle("GRID-IT System-ID's");
        
        if (license != null) {
            StringBuilder sb = new StringBuilder();
            Map<String, String> systemIds = license.getSystemIds();
            // Writes one line per entry in the order the map hands out its keys; an entry A mapped
            // to 123 becomes "A: 123" plus a newline, and an empty map leaves the area blank.
            for (String s: systemIds.keySet())
            {
                sb.append(s); sb.append(": "); sb.append(systemIds.get(s)); sb.append("\n");
            }
            fldSystemIds.setText(sb.toString());
        } else fldSystemIds.setText("Keine Lizenzinformation verfügbar");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        fldSystemIds = new javax.swing.JTextArea();

        // Closing the dialog only disposes of it and does not end the program; main adds its own
        // exit on close.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("System-ID's");

        fldSystemIds.setColumns(20);
        fldSystemIds.setRows(5);
        jScrollPane1.setViewportView(fldSystemIds);

        // Stacks the label above the scroll pane inside container gaps; the pane's preferred size
        // is 286 by 179 and it may grow without limit in both directions.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE)
                    .addComponent(jLabel1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes, so no explicit size is needed.
        pack();
    }

    // Variables declaration - do not modify
    private javax.swing.JTextArea fldSystemIds;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Uses a newly constructed GridLicense and a throwaway parent frame, so the dialog
                // shows whatever IDs that object reports.
                ShowSystemIdDialog dialog = new ShowSystemIdDialog(new javax.swing.JFrame(), true, new GridLicense());
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    // The dialog is modal, so setVisible below blocks until it is closed, and
                    // closing it ends the VM.
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

}
