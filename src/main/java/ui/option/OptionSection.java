/*
 * Holds an ordered list of OptionItem elements in the Vector itself, plus string-keyed attributes
 * and property-change listeners that both live in one ChangeNotifier. getEditor turns the section
 * into a Swing panel with a GridBagLayout grid of one row per item, in list order. Each item
 * either gets a label in the first column and its editor in the second, or an editor spanning both
 * columns. When a GuiFactory is passed, label texts, tooltips and help actions are looked up
 * through dotted keys built from the prefix, the section name and the item name. A HelpMenuHandler
 * attached to a label shows that help action in a popup menu.
 */
package ui.option;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Elements must be OptionItem instances, because item(int) casts each element and getEditor walks
 * every element through it.
 */
public class OptionSection extends Vector implements PropertyChangeReporter {

    public static final String ATTRIBUTE_CONTEXT = "OptionSection.context";
    public static final String ATTRIBUTE_LONG_DESCRIPTION = "OptionSection.longDescription";
    public static final String ATTRIBUTE_EXPANDED_TRACKER = "OptionSection.expandedTracker";
    String name;
    /**
     * Stores both the attribute map and the property-change listeners for this section.
     */
    private final ChangeNotifier attributeSupport;

    public OptionSection(String name) {
        this.name = name;
        this.attributeSupport = new ChangeNotifier(this);
    }

    public Object getAttribute(String key) {
        return this.attributeSupport.getProperty(key);
    }

    public void removeAttribute(String key) {
        this.attributeSupport.removeProperty(key);
    }

    public void setAttribute(String key, Object value) {
        this.attributeSupport.setProperty(key, value);
    }

    /**
     * Gets the label for this instance.
     */
    public String getName() {
        return name;
    }

    public JComponent getEditor(int dispositionFlags) {
        return this.getEditor(dispositionFlags, null, null);
    }

    /**
     * Builds a fresh panel on every call, so each call also asks every item for a new editor
     * component.
     */
    public JComponent getEditor(int dispositionFlags, GuiFactory factory, String prefix) {
        int compatFlag = OptionItem.compatFlag;

        String completedPrefix = null;

        String name = getName();

        // The section-qualified prefix passed on to item editors and used for tooltip and help
        // keys. Prefix "app" with name "Layout" gives "app.Layout". An empty or null name gives
        // "app". A null prefix with name "Layout" gives "Layout". Both empty gives null.
        completedPrefix = name != null && name.length() > 0 ? name : null;
        if (prefix != null && prefix.length() > 0) {
            if (completedPrefix != null) {
                completedPrefix = new StringBuffer().append(prefix).append(".").append(completedPrefix).toString();
                if (compatFlag != 0) {
                    completedPrefix = prefix;
                }
            } else {
                completedPrefix = prefix;
            }
        }

        //
        // now create a JPanel with a GridBagLayout filled with the editors
        // of the children of this instance
        //

        JPanel panel = new JPanel();
        // Top, left and right padding of 6 pixels but none at the bottom, where the glue row
        // closes the panel.
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        panel.setLayout(new GridBagLayout());

        // The three constraint objects are reused for every row: col1 is the label column, col2
        // the editor column, and col3 a cell spanning both. Each row is placed by advancing all
        // three gridy values together.
        GridBagConstraints col1 = new GridBagConstraints();
        GridBagConstraints col2 = new GridBagConstraints();
        GridBagConstraints col3 = new GridBagConstraints();

        col1.gridy = 0;
        col1.anchor = GridBagConstraints.NORTHWEST;
        col1.fill = GridBagConstraints.BOTH;
        col1.gridwidth = 1;
        col1.gridheight = 1;
        col1.weightx = 0.0;
        col1.weighty = 0.0;
        col1.gridx = 0;
        col1.insets = new Insets(1, 6, 4, 4);

        col2.gridy = 0;
        col2.anchor = GridBagConstraints.NORTHWEST;
        col2.fill = GridBagConstraints.HORIZONTAL;
        col2.gridwidth = 1;
        col2.gridheight = 1;
        // Only the editor column takes extra width, since col1 keeps weightx 0 so labels stay at
        // their preferred width.
        col2.weightx = 1.0;
        col2.weighty = 0.0;
        col2.gridx = 1;
        col2.insets = new Insets(1, 3, 4, 6);

        col3.anchor = GridBagConstraints.NORTHWEST;
        col3.fill = GridBagConstraints.BOTH;
        // Spanning two columns lets unlabelled editors use the full width of the label and editor
        // columns.
        col3.gridwidth = 2;
        col3.gridheight = 1;
        col3.weightx = 1.0;
        col3.weighty = 0.0;
        col3.gridx = 0;
        col3.gridy = 0;
        col3.insets = new Insets(1, 6, 4, 6);

        //
        // now fill the Grid
        //
        for (int i = 0; i < this.size(); i++) {
            OptionItem item = this.item(i);

            // A CommentOptionItem row gets weighty 10 and fills both ways so it grows vertically.
            // The settings are restored after the row is placed, so later rows are not stretched.
            if (item instanceof CommentOptionItem) {
                col3.weighty = 10.0;
                col2.fill = col3.fill = GridBagConstraints.BOTH;
                col2.weighty = 10.0;
            }

            // get item's tool tip text
            String tipText = item.getTipText();
            // Only items without their own tip text consult the factory, using the key
            // completedPrefix.itemName.TOOLTIP, for example "app.Layout.orientation.TOOLTIP".
            if (tipText == null && factory != null) {
                String itemName = item.getName();
                tipText = factory.getString(
                        new StringBuffer().append(
                        completedPrefix).append(".").append(itemName).append(".TOOLTIP").toString());
                // Any returned string that ends in TOOLTIP is treated as having no tip text.
                if (tipText != null && tipText.endsWith("TOOLTIP")) {
                    tipText = null;
                }
            }

            //
            // create the popup handler that offers the item's help action
            //
            HelpMenuHandler popupHelper = new HelpMenuHandler();

            //
            // if the item provides a visible name, a label is created for it
            //
            JComponent mainEditor = null;

            // Items with a visible name get a label in column 0 and their editor in column 1 of
            // the same row.
            if (item.wantsVisibleName()) {

                // Stays null without a factory, so the label then gets neither a popup handler nor
                // a help action.
                Action helpAction = null;
                String itemName = item.getName();

                //
                // the name of the option is mapped to a language string
                // which is searched at two candidate locations
                //
                if (factory != null) {
                    // With a section name, the label key is prefix.sectionName.itemName, or
                    // sectionName.itemName when the prefix is null. Prefix "app", section "Layout"
                    // and item "orientation" give "app.Layout.orientation". Without a section
                    // name, the key is prefix.itemName.
                    if (null != getName()
                            && getName().length() > 0) {
                        itemName = factory.getString(
                                new StringBuffer().append(
                                prefix != null ? prefix + "." : "").append(getName()).append(".").append(itemName).toString());
                        if (compatFlag != 0) {
                            itemName = factory.getString(
                                    new StringBuffer().append(
                                    prefix).append(".").append(itemName).toString());
                        }
                    } else {
                        itemName = factory.getString(
                                new StringBuffer().append(
                                prefix).append(".").append(itemName).toString());
                    }

                    //
                    // if a factory is given, the help entry for this
                    // item can be mapped to an action
                    //
                    helpAction = factory.createHelpAction(
                            new StringBuffer().append(
                            completedPrefix).append(".").append(item.getName()).append(".ONLINE_HELP.URL").toString());
                }

                JLabel label = new JLabel(itemName, JLabel.LEFT);
                label.setVerticalAlignment(JLabel.TOP);
                label.setText(itemName);
                // The label takes column 0 of the current row through col1's gridy.
                panel.add(label, col1);

                // The action is stored as a client property under "HELP_ACTION_KEY" because
                // HelpMenuHandler.showPopup reads it back from the clicked component.
                if (null != helpAction) {
                    label.addMouseListener(popupHelper);
                    label.putClientProperty("HELP_ACTION_KEY", helpAction);
                }

                // The editor gets the section-qualified prefix so that its own factory lookups are
                // scoped to this section.
                mainEditor = item.getEditor(factory, completedPrefix);

                panel.add(mainEditor, col2);

                // Links the label to the editor, as Swing uses for label mnemonics and
                // accessibility.
                label.setLabelFor(mainEditor);

                // Blank or whitespace-only tip text is ignored, so the label keeps no tooltip.
                if (null != tipText
                        && tipText.trim().length() > 0) {

                    label.setToolTipText(tipText);
                    if (compatFlag != 0) {
                        mainEditor = item.getEditor(factory, completedPrefix);
                        panel.add(
                                item.getEditor(
                                factory,
                                completedPrefix), col3);
                    }
                }
            } else {

                // Without a visible name the editor takes the spanning col3 cell, so it occupies
                // the full row.
                mainEditor = item.getEditor(factory, completedPrefix);

                panel.add(mainEditor, col3);
            }

            // tip text assignment to the editor if necessary
            if (null != tipText
                    && tipText.trim().length() > 0
                    && mainEditor.getToolTipText() == null) {
                // A tooltip the editor already carries is kept; the row's tip text only fills an
                // empty one. mainEditor is set in both branches above, so it is non-null here.
                mainEditor.setToolTipText(tipText);
            }

            // Moving all three counters together keeps labels, editors and spanning cells in the
            // same row sequence. After three items each gridy is 3.
            col1.gridy++;
            col2.gridy++;
            col3.gridy++;

            // Restores the normal row weights and horizontal fill that the CommentOptionItem case
            // changed before placing the row.
            if (item instanceof CommentOptionItem) {

                // back to normal
                col3.weighty = 0.0;
                col2.weighty = 0.0;
                col2.fill = col3.fill = GridBagConstraints.HORIZONTAL;
            }

            if (compatFlag != 0) {
                break;
            }
        }


        //
        // finally inject a glue panel that serves as the big, stretchable
        // space filler at the bottom of the panel
        //
        GridBagConstraints gbcGlue = new GridBagConstraints();
        // The glue occupies the row after the last item, and its weighty of 1.0 takes spare
        // vertical space so the rows stay packed at the top. A comment row with weighty 10 still
        // claims the larger share.
        gbcGlue.weightx = 1.0;
        gbcGlue.weighty = 1.0;
        gbcGlue.gridwidth = 2;
        gbcGlue.gridheight = 1;
        gbcGlue.fill = GridBagConstraints.BOTH;
        gbcGlue.gridx = 0;
        gbcGlue.gridy = col1.gridy;
        final JPanel glue = new JPanel();
        // A zero minimum size means the filler never forces the panel to grow.
        glue.setMinimumSize(new Dimension(0, 0));
        panel.add(glue, gbcGlue);

        return panel;
    }

    public int itemCount() {
        return this.size();
    }

    public OptionItem item(int index) {
        return (OptionItem) this.elementAt(index);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.attributeSupport.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.attributeSupport.removePropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        this.attributeSupport.addPropertyChangeListener(propertyName, l);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        this.attributeSupport.removePropertyChangeListener(propertyName, l);
    }

    /**
     * One handler is created per row, each with its own popup holding a single menu item.
     * showPopup stores the clicked component and its action, and actionPerformed later forwards
     * the menu choice to that action.
     */
    private final static class HelpMenuHandler implements MouseListener, ActionListener {

        private JPopupMenu popupMenu;
        private Action action;
        private Object source;
        private String helpKey;
        private JMenuItem menuItem = new JMenuItem();

        public HelpMenuHandler() {
            this.menuItem.addActionListener(this);
            this.popupMenu = new JPopupMenu();
            this.popupMenu.add(this.menuItem);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            // The popup-trigger check is repeated in every mouse callback because platforms differ
            // in which mouse event counts as the popup trigger.
            if (e.isPopupTrigger()) {
                this.showPopup(e);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (e.isPopupTrigger()) {
                this.showPopup(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (e.isPopupTrigger()) {
                this.showPopup(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                this.showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                this.showPopup(e);
            }
        }

        public void showPopup(MouseEvent e) {
            this.source = e.getSource();
            // The listener is only added to labels that carry a help action, so the client
            // property is present whenever this runs.
            this.action = (Action) ((JComponent) e.getComponent()).getClientProperty("HELP_ACTION_KEY");
            this.menuItem.setText((String) this.action.getValue(Action.NAME));
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Forwards the menu choice as a new event whose source is the clicked label and whose
            // command is the action's ACTION_COMMAND_KEY value.
            this.action.actionPerformed(new ActionEvent(this.source, ActionEvent.ACTION_PERFORMED, (String) this.action.getValue(Action.ACTION_COMMAND_KEY)));
        }
    }
}
