/*
 * Shows one of several named panels at a time in a card deck, with the list of names on the west
 * side and the navigation, OK and Cancel buttons along the south. Callers register cards with
 * addPanel and then call initialise, which copies panelNames into the list model and selects the
 * first name. From then on every list selection change goes through listValueChanged, which hides
 * all cards, shows the selected one and updates the arrow buttons. The arrow buttons only move the
 * list selection. OK and Cancel record the outcome in cancelled and dispose the owning dialog, and
 * isCancelled reports that outcome afterwards.
 */
package at.grid.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A widget containing several different cards (JPanels) arranged in a deck. Each card has a name. A list of their
 * names is displayed along the side of the deck, which allows to select a particular card to focus. There are also
 * navigation buttons allowing to page back and forth through the deck.
 */
public class MultiPanel extends JPanel {
    private JButton btnCancel;
    private JButton btnNext;
    private JButton btnOk;
    private JButton btnPrevious;
    private JPanel jPanel1;
    /**
     * Raw JList backed by listModel; listValueChanged casts its selected value to String.
     */
    private JList list;
    private JScrollPane listPane;
    private JPanel main;
    /**
     * Filled only by initialise, so cards added after that call stay out of the list until
     * initialise runs again.
     */
    DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * A list of all cards.
     */
    ArrayList<String> panelNames = new ArrayList<>();
    /**
     * A mapping of card name to cards.
     */
    HashMap<String, JPanel> panelsByName = new HashMap<>();

    Dimension size = new Dimension(0, 0);
    /**
     * Only the OK and Cancel buttons set this flag, so closing the dialog any other way leaves it
     * at its last value.
     */
    boolean cancelled = false;
    /**
     * Assigned after initComponents; if it is null, pressing OK or Cancel throws a
     * NullPointerException at dispose.
     */
    JDialog dialog;

    public MultiPanel(JDialog dialog) {
        initComponents();
        this.dialog = dialog;
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        cancelled = true;
        dialog.dispose();

    }

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {
        // With three cards, index 2 is not below 2, so nothing moves; with no selection (index -1)
        // the first card is selected.
        if (list.getSelectedIndex() < panelNames.size() - 1) {
            list.setSelectedIndex(list.getSelectedIndex() + 1);
        }
    }

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
        cancelled = false;
        dialog.dispose();

    }

    private void btnPreviousActionPerformed(java.awt.event.ActionEvent evt) {
        // When the index is 0, or -1 with nothing selected, the selection is left as it is.
        if (list.getSelectedIndex() > 0) {
            list.setSelectedIndex(list.getSelectedIndex() - 1);
        }
    }


    private void initComponents() {

        listPane = new JScrollPane();
        list = new JList<>();
        main = new JPanel();
        jPanel1 = new JPanel();
        btnPrevious = new JButton();
        btnNext = new JButton();
        btnOk = new JButton();
        btnCancel = new JButton();

        setLayout(new BorderLayout());

        list.setModel(listModel);
        // Every selection change, whether from a click, an arrow button or initialise, is routed
        // to listValueChanged.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                listValueChanged(evt);
            }
        });
        listPane.setViewportView(list);

        add(listPane, BorderLayout.WEST);

        // Cards are added under their names, but switching is done with setVisible in
        // listValueChanged, not with CardLayout calls.
        main.setLayout(new CardLayout());
        add(main, BorderLayout.CENTER);


        btnPrevious.setText(" < ");
        btnPrevious.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });

        btnNext.setText(" > ");
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The related gap after btnNext has a preferred size of 422 and can grow without limit, so
        // it pushes Cancel and OK to the right edge.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(btnPrevious)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnNext)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 422, Short.MAX_VALUE)
                                .addComponent(btnCancel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnOk))
        );
        // The arrow buttons, fixed at 36 pixels high, and the OK and Cancel pair sit in two
        // parallel sequential groups, so each pair is laid out from the top on its own.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnPrevious, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnNext, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                                )
                                .addGap(0, 0, Short.MAX_VALUE)
                        )
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnOk)
                                        .addComponent(btnCancel)
                                )
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );

        add(jPanel1, BorderLayout.SOUTH);
    }


    private void listValueChanged(ListSelectionEvent evt) {
        String selectedValue = (String) list.getSelectedValue();
        JPanel panel = panelsByName.get(selectedValue);
        // All cards are hidden first, so at most one card is visible after each change.
        for (JPanel c : panelsByName.values()) {
            c.setVisible(false);
        }
        // the selection is empty while the list model is being cleared
        if (panel != null) {
            panel.setVisible(true);
        }
        // With three cards and index 2, Previous is enabled and Next is disabled; with index -1,
        // Previous is disabled and Next is enabled.
        btnPrevious.setEnabled(list.getSelectedIndex() > 0);
        btnNext.setEnabled(list.getSelectedIndex() < panelNames.size() - 1);
    }

    /**
     * Add a new card with specified name. The name is registered and the card hidden.
     *
     * @param name  name of card
     * @param panel a JPanel, the card to register
     */
    public void addPanel(String name, JPanel panel) {
        // With a duplicate name, panelNames holds it twice and main gets both panels, but the map
        // keeps only the last one, so only that panel can be shown.
        panelNames.add(name);
        panelsByName.put(name, panel);
        main.add(panel, name);
        // Stays hidden until listValueChanged selects its name.
        panel.setVisible(false);
    }

    /**
     * Returns the mapping of registered cards
     */
    public HashMap<String, JPanel> getPanelMap() {
        // Returns the field itself, so callers' changes alter which panel a name shows.
        return panelsByName;
    }

    /**
     * Initialise the component, showing list and making first card visible.
     *
     * @param fontSize font size of the list
     */
    public void initialise(float fontSize) {
        // Clearing the model empties the selection, which fires listValueChanged with nothing
        // selected.
        listModel.clear();
        for (String name : panelNames) {
            listModel.addElement(name);
        }
        list.setModel(listModel);
        // With no cards, nothing is selected and no card is shown.
        if (panelNames.size() > 0) {
            list.setSelectedIndex(0);
        }
        // The size is derived from the list's current font, so only the size changes and the
        // family and style are kept.
        list.setFont(list.getFont().deriveFont(fontSize));
    }

    /**
     * Convenience method to easily decide the outcome of the deck run.
     *
     * @return true if cancelled, false otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
    }
}
