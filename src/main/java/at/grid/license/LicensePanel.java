/*
 * Swing panel where a user pastes or loads license text, sees this machine's system ids and gets a
 * live status. The license text is parsed as properties into the shared GridLicense and checked
 * against the panel's version on construction, on each edit and after each file load. The status
 * field then shows a green OK or a red failure reason. The system id area lists the ids collected
 * by GridLicense and can be saved to a text file.
 */
package at.grid.license;

import at.grid.file.FileDialog;
import at.grid.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class LicensePanel extends javax.swing.JPanel {


  /**
   * Shared with callers through getLicense; updateStatus overwrites its fields on every check.
   */
  GridLicense license;


  /**
   * Version the license must cover; passed to isValid on each check.
   */
  float version = 0;

  /**
   * Creates new form LicensePanel
   */
  public LicensePanel(float version) {
    // Components must exist before updateSystemId and updateStatus write into them. With an empty
    // editor the status reads "No username provided", since username is checked first.
    initComponents();
    license = new GridLicense();
    updateSystemId();
    this.version = version;
    updateStatus();
  }


  public LicensePanel(GridLicense license, float version) {

    this.license = license;
    this.version = version;


    initComponents();
    // Prefills the editor with the license's own properties text, so updateStatus parses the same
    // values back into it.
    fldLicense.setText(license.toString());
    updateSystemId();
    updateStatus();
  }


  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Creates the components; GroupLayout then places the license editor beside the system id
    // area, above the status row and the two buttons.
    fldStatus = new javax.swing.JTextField();
    jLabel2 = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    fldLicense = new javax.swing.JTextArea();
    jLabel4 = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    fldSystemId = new javax.swing.JTextArea();
    btnSaveSystemId = new javax.swing.JButton();
    btnLoadLicenseFile = new javax.swing.JButton();

    // Display-only; updateStatus is the only code that writes it.
    fldStatus.setEditable(false);

    jLabel2.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    jLabel2.setText("Lizenzschlüssel");

    jLabel3.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    jLabel3.setText("Status");

    fldLicense.setColumns(8);
    fldLicense.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    fldLicense.setLineWrap(true);
    fldLicense.setRows(5);
    // Input-method commits and typed keys both trigger a status check, so edits by either path
    // revalidate.
    fldLicense.addInputMethodListener(new java.awt.event.InputMethodListener() {
      public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
      }

      public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
        fldLicenseInputMethodTextChanged(evt);
      }
    });
    fldLicense.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        fldLicenseKeyTyped(evt);
      }
    });
    jScrollPane1.setViewportView(fldLicense);

    jLabel4.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    jLabel4.setText("System-ID");

    // System ids are collected, not typed, so this area is read-only.
    fldSystemId.setEditable(false);
    fldSystemId.setColumns(20);
    fldSystemId.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    fldSystemId.setRows(5);
    jScrollPane2.setViewportView(fldSystemId);

    btnSaveSystemId.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    btnSaveSystemId.setText("System-ID speichern");
    btnSaveSystemId.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnSaveSystemId.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnSaveSystemIdActionPerformed(evt);
      }
    });

    btnLoadLicenseFile.setFont(new java.awt.Font("Verdana", 0, 11)); // NOI18N
    btnLoadLicenseFile.setText("Lizenzfile laden");
    btnLoadLicenseFile.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnLoadLicenseFile.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnLoadLicenseFileActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // Horizontal: label and status share a row, the growing editor (302 wide by default) sits
    // beside the system id area, and the two buttons split the width equally.
    layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel3)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(fldStatus))
            .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabel2)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel4)))
            .addGroup(layout.createSequentialGroup()
            .addComponent(btnSaveSystemId, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnLoadLicenseFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addContainerGap())
    );
    // Vertical: the editor is fixed at 138 pixels, the system id area stretches to match that
    // column, and both buttons are 30 pixels tall.
    layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
            .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel2)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 138, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel4)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane2)))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(fldStatus, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel3))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(btnSaveSystemId, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(btnLoadLicenseFile, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }// </editor-fold>//GEN-END:initComponents

  private void btnLoadLicenseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoadLicenseFileActionPerformed

    // Both dialogs start in the user's Desktop folder; the panel keeps no record of the last
    // directory used.
    String path = System.getProperty("user.home") + "/Desktop";
    File lastDir = new File(path);

    FileNameExtensionFilter filter = new FileNameExtensionFilter("Text-Dateien (*.txt)", "txt");

    // mode 0: load dialog
    FileDialog fd = new FileDialog("Lizenzfile laden", 0, lastDir, filter, "txt", false, false);

    // Any null selection leads to the warning dialog instead of a load.
    File selectedFile = fd.getSelection();

    if (selectedFile != null) {
      try {
        // A read error is logged and leaves the editor unchanged, but the status is still
        // recomputed.
        fldLicense.setText(Util.fileToString(selectedFile));
      } catch (IOException ex) {
        Logger.getLogger(LicensePanel.class.getName()).log(Level.SEVERE, null, ex);
      }
      updateStatus();
    } else {
      JOptionPane.showMessageDialog(null, "Das Lizenzfile konnte nicht geladen werden.", "Achtung", JOptionPane.WARNING_MESSAGE, null);
    }

  }//GEN-LAST:event_btnLoadLicenseFileActionPerformed

  private void btnSaveSystemIdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveSystemIdActionPerformed
    // Erstellung eines Desktop-Speicherpfades

    String content = fldSystemId.getText();                                             // Inhalt, welcher in die Datei gespeichert werden soll
    String path = System.getProperty("user.home") + "/Desktop";                         // Bezug auf den Desktop
    File lastDir = new File(path);                                                      // Startverzeichnis des Dialogs
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Text-Dateien (*.txt)", "txt");     // Dateifilter, welcher auf die angezeigten Dateien angewandt wird

    // Das FileDialog-Objekt wird initialisiert (Modus 1: Speichern).

    FileDialog fd = new FileDialog("System-ID Speichern", 1, lastDir, filter, "txt", false, false);

    // Wenn der Dialog geschlossen wird, so wird das Speichern abgebrochen.

    if (fd.getCancelled()) {
      return;
    }

    // getCancelled is consulted before the selection is used.
    File selectedFile = fd.getSelection();

    // Wenn ein Verzeichnis ausgewählt wird, so wird der Benutzer mit einer Nachricht darauf hingewiesen, dass er einen gültigen Dateinamen eingeben soll.

    if (selectedFile.isDirectory()) {
      JOptionPane.showMessageDialog(null, "Bitte geben Sie einen gültigen Namen für die Datei an.", "Information", JOptionPane.INFORMATION_MESSAGE, null);
      return;
    }

    // Wenn bereits eine gleichnamige Datei vorhanden ist, so wird der Benutzer gefragt,
    // ob er die Datei überschreiben will.

    boolean overwrite;
    if (selectedFile.exists()) {

      // Es wird ein Custom Dialog geöffnet, in dem der Benutzer befragt wird.

      String options[] = {"Ja", "Nein"};
      // Closing this dialog returns CLOSED_OPTION (-1), which is not 1, so closing counts as
      // overwriting.
      int result = JOptionPane.showOptionDialog(null, "Soll die vorhandene Datei überschrieben werden?", "Datei vorhanden", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

      // Nur beim "Nein"-Button (1) wird nicht überschrieben.

      overwrite = result != 1;

      // Wenn es keine Datei mit diesem Namen gibt, so wird ungefragt überschrieben (und dadurch eine neue Datei erzeugt).
    } else {
      overwrite = true;
    }

    FileWriter writer = null;

    // Wenn überschrieben werden soll, so wird die Datei erzeugt bzw. überschrieben.
    // Es wird ein neuer FileWriter erzeugt

    if (selectedFile != null && overwrite) {
      try {
        // Writes the area's text as shown, one "name: id" line per id.
        writer = new FileWriter(selectedFile);
        // Der Inhalt der systemID wird in die Datei geschrieben.

        writer.write(content);
        // Closed here on success and again in finally; a second close of a FileWriter has no
        // effect.
        writer.close();

        JOptionPane.showMessageDialog(null, "Die System-ID wurde erfolgreich gespeichert.", "Information", JOptionPane.INFORMATION_MESSAGE, null);
      } catch (IOException ex) {
        // Nicht ordnungsgemäß durchgeführte Dateieingabe/ausgabe, etwa der Versuch eine Datei zu öffnen, die nicht existiert.
        Logger.getLogger(LicensePanel.class.getName()).log(Level.SEVERE, null, ex);
      } finally {
        // Unabhängig vom Auftreten der Exception wird der FileWriter stets geschlossen!
        try {
          if (writer != null) {
            writer.close();
          }
        } catch (IOException ex) {
          Logger.getLogger(LicensePanel.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }

  }//GEN-LAST:event_btnSaveSystemIdActionPerformed

  private void fldLicenseInputMethodTextChanged(java.awt.event.InputMethodEvent evt) {//GEN-FIRST:event_fldLicenseInputMethodTextChanged
    // Input-method commits already hold the new text, so the status is updated directly.
    updateStatus();
  }//GEN-LAST:event_fldLicenseInputMethodTextChanged

  private void fldLicenseKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldLicenseKeyTyped
    // Deferred because during keyTyped the character has not yet reached the text area; running
    // later validates the updated text.
    javax.swing.SwingUtilities.invokeLater(this::updateStatus);
  }//GEN-LAST:event_fldLicenseKeyTyped


  /**
   * Returns the instance that updateStatus keeps overwriting, so callers see the most recently
   * parsed text.
   */
  public GridLicense getLicense() {
    return license;
  }

  public float getVersion() {
    return version;
  }


  /**
   * Each call parses the whole editor text into the shared license, overwriting its fields, and
   * then validates. E.g. text with username, modules and product but no key line shows red "No key
   * provided".
   */
  public void updateStatus() {
    try {
      fldStatus.setText("CHECKING");
      fldStatus.setBackground(Color.white);

      String text = fldLicense.getText();
      StringReader reader = new StringReader(text);
      Properties properties = new Properties();
      properties.load(reader);

      license.set(properties);

      // Uses the panel's version, so a license stored for version 2 fails in a panel built for
      // version 3.
      if (license.isValid(version)) {
        fldStatus.setBackground(Color.GREEN);
        fldStatus.setText("OK");
      } else {

        fldStatus.setBackground(Color.RED);
        fldStatus.setText(license.getLastMessage());
      }
    } catch (IOException ex) {
    }

  }

  /**
   * Lines follow the map's iteration order, which HashMap does not fix, each as "name: id";
   * nothing happens while no license is set.
   */
  public void updateSystemId() {
    if (license != null) {
      StringBuilder builder = new StringBuilder();
      Map<String, String> systemids = license.getSystemIds();
      for (String name : systemids.keySet()) {
        builder.append(name).append(": ").append(systemids.get(name)).append("\n");
      }
      fldSystemId.setText(builder.toString());
    }
  }


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnLoadLicenseFile;
  private javax.swing.JButton btnSaveSystemId;
  /**
   * Editable properties text that updateStatus parses on each change.
   */
  private javax.swing.JTextArea fldLicense;
  private javax.swing.JTextField fldStatus;
  /**
   * Filled only by updateSystemId; its text is what the save button writes.
   */
  private javax.swing.JTextArea fldSystemId;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  // End of variables declaration//GEN-END:variables
}
