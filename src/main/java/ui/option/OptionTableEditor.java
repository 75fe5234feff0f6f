/*
 * Shows an option handler's sections and items as rows of a three-column table: an expand icon, a
 * resolved name with tooltip, and the item's value. An optional HTML pane beside the table shows
 * the selected row's long description. Construction first builds the editor-node tree from the
 * handler, then the table with its per-item renderer and editor maps and the surrounding split
 * pane, and finally applies the colours. Value renderers and editors are stored and found under a
 * key made from the item's context and name, so registration and lookup must build that key the
 * same way. reload repeats node building, registration and theming for a new handler and then
 * tells the table model that its data changed.
 */
package ui.option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

/**
 * Option editor that displays the sections and items of an option handler in a table,
 * optionally together with a pane showing the long description of the selected row.
 */
class OptionTableEditor extends DefaultCompoundEditor {

    /**
     * Shared by every instance; the collapsed icon's width also sizes the fixed icon column in
     * createTable.
     */
    private static final Icon collapsedIcon = LafDefaults.getCollapsedIcon();
    private static final Icon expandedIcon = LafDefaults.getExpandedIcon();
    /**
     * Item attribute whose String value becomes the prefix of the lookup key built by getItemKey.
     */
    private static final String contextAttribute = OptionItem.ATTRIBUTE_CONTEXT;
    /**
     * Item attributes that can carry a per-item TableCellEditor or TableCellRenderer; these win
     * over the factory defaults when registered.
     */
    private static final String editorAttribute = TableEditorFactory.ATTRIBUTE_TABLE_EDITOR;
    private static final String rendererAttribute = TableEditorFactory.ATTRIBUTE_TABLE_RENDERER;
    /**
     * Shown whenever there is no description; it holds only non-breaking spaces and line breaks,
     * so the pane shows no text but still lays out some width and height.
     */
    private static final String emptyInfoHtml = "<html>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>"
            + "<br>"
            + "</html>";

    /**
     * Built once in createComponent and kept across reload calls; reload only swaps the rows,
     * registrations and colours.
     */
    private JTable table;
    /**
     * Stays null when the info position is NONE; setInfoText and applyTheme check for null before
     * touching it.
     */
    private JEditorPane infoPane;
    /**
     * The CachedSizePanel that callers embed; its preferred size is cached after the first query.
     */
    private JComponent component;
    private TooltipRenderer defaultRenderer;
    private ItemCellRenderer itemRenderer;
    private ItemCellEditor itemEditor;
    private OptionTableModel tableModel;
    /**
     * Look-and-feel defaults, read in a field initializer, which runs after super() but before the
     * constructor body, so createTable can already use theme.tableGridColor. Custom themes fall
     * back to these colours entry by entry.
     */
    private final TableEditorFactory.Theme theme = loadTheme();

    OptionTableEditor(final OptionHandler optionHandler,
                      final TableEditorFactory factory) {
        this(optionHandler, factory, null);
    }

    OptionTableEditor(final OptionHandler optionHandler,
                      final TableEditorFactory factory,
                      final Map attributes) {
        // Order matters: the editor nodes must exist before the table model created in
        // createComponent reads them.
        super();
        addSections(optionHandler);
        createComponent(optionHandler, factory, attributes);
    }

    public Dimension getPanelPreferredSize() {
        // Comes from CachedSizePanel, so after the first call the same computed size is returned
        // until setPanelPreferredSize resets it.
        return component.getPreferredSize();
    }

    public void setPanelPreferredSize(final Dimension preferredSize) {
        component.setPreferredSize(preferredSize);
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Rebuilds the contents for a possibly different handler while keeping the table, model and
     * components. The old nodes are cleared before new ones are added, the GUI factory is swapped
     * (which empties the name cache), and stale renderer and editor keys are dropped before the
     * new items register. The attributes passed here select the theme only; info position and
     * tooltip fallback keep the values from construction.
     */
    void reload(final OptionHandler optionHandler,
                final Map attributes,
                final TableEditorFactory factory) {
        clearEditors();
        addSections(optionHandler);
        defaultRenderer.setGuiFactory(factory.getGuiFactory());
        clearRegistrations();
        registerRenderersAndEditors(optionHandler, factory);
        applyTheme(optionHandler, attributes);
        // Without this event the table would keep showing the row count and values of the previous
        // handler.
        tableModel.fireTableDataChanged();
    }

    void cancelEditing() {
        // Only an active edit has a cell editor to cancel; getCellEditor is null otherwise.
        if (table.isEditing()) {
            final TableCellEditor editor = table.getCellEditor();
            editor.cancelCellEditing();
        }
    }

    void setEditorsEnabled(final boolean enable) {
        applyEnabled(enable, this);
    }

    void setEditorsVisible(final boolean visible) {
        applyVisible(visible, this);
    }

    private TableEditorFactory.Theme loadTheme() {
        // Base defaults read from the look and feel, with hard-coded colours when a key is
        // missing; the TableEditor-specific keys below fall back to them.
        final Color defBackground = LafDefaults.getColor("Panel.background", Color.gray);
        final Color defTableBackground = LafDefaults.getColor("Table.background", Color.white);
        final Color defTableForeground = LafDefaults.getColor("Table.foreground", Color.black);
        final Color defTableSelectionBackground = LafDefaults.getColor("Table.selectionBackground", new Color(204, 204, 255));
        final Color defTableSelectionForeground = LafDefaults.getColor("Table.selectionForeground", Color.black);
        final TableEditorFactory.Theme rc = TableEditorFactory.createTheme();
        // Info pane colours default to the table colours, while the grid and viewport colours
        // default to the panel background.
        rc.infoBackground = LafDefaults.
                getColor("TableEditor.info.background",
                        defTableBackground);
        rc.infoForeground = LafDefaults.
                getColor("TableEditor.info.foreground",
                        defTableForeground);
        rc.infoSelectionBackground = LafDefaults.
                getColor("TableEditor.info.selectionBackground",
                        defTableSelectionBackground);
        rc.infoSelectionForeground = LafDefaults.
                getColor("TableEditor.info.selectionForeground",
                        defTableSelectionForeground);
        rc.tableBackground = LafDefaults.
                getColor("TableEditor.table.background",
                        defTableBackground);
        rc.tableForeground = LafDefaults.
                getColor("TableEditor.table.foreground",
                        defTableForeground);
        rc.tableSelectionBackground = LafDefaults.
                getColor("TableEditor.table.selectionBackground",
                        defTableSelectionBackground);
        rc.tableSelectionForeground = LafDefaults.
                getColor("TableEditor.table.selectionForeground",
                        defTableSelectionForeground);
        rc.tableGridColor = LafDefaults.
                getColor("TableEditor.table.gridColor",
                        defBackground);
        rc.tableViewportBackground = LafDefaults.
                getColor("TableEditor.table.viewportBackground",
                        defBackground);
        return rc;
    }

    private void addSections(final OptionHandler optionHandler) {
        final int sectionCount = optionHandler.sectionCount();
        // A handler with exactly one section named "" is shown flat, with item rows only. Every
        // other case, including several sections or a single named one, gets a section row
        // followed by its items.
        if (sectionCount == 1 && optionHandler.section(0).getName().length() == 0) {
            // A single section whose name is an empty string is hidden,
            // so that just the items appear.
            final OptionSection section = optionHandler.section(0);
            for (int j = 0, numberOfItems = section.itemCount(); j < numberOfItems; ++j) {
                final OptionItem item = section.item(j);
                final ItemEditorNode ien = ItemEditorNode.create(item);
                // In the flat case the item nodes are added straight to this compound editor; each
                // node is also attached to its item.
                addEditor(ien);
                item.addEditor(ien);
            }
        } else {
            for (int i = 0; i < sectionCount; ++i) {
                final OptionSection section = optionHandler.section(i);
                // Item nodes become children of the section editor, so the section row owns them.
                final SectionEditor sen = new SectionEditor(section);
                addEditor(sen);
                for (int j = 0, numberOfItems = section.itemCount(); j < numberOfItems; ++j) {
                    final OptionItem item = section.item(j);
                    final ItemEditorNode ien = ItemEditorNode.create(item);
                    sen.addEditor(ien);
                    item.addEditor(ien);
                }
            }
        }
    }

    private JComponent createComponent(final OptionHandler optionHandler,
                                       final TableEditorFactory factory,
                                       final Map attributes) {
        // main component
        table = createTable(optionHandler, factory, attributes);
        final JScrollPane tableScrollPane = new JScrollPane(table);
        // The info position is taken from the attributes map when it holds an InfoPosition, else
        // from the handler attribute, else SOUTH. For example, a map without the key and a handler
        // attribute of EAST gives a horizontal split with the table on the left.
        final Object infoPositionObject =
                attributes != null ?
                        attributes.
                                get(TableEditorFactory.ATTRIBUTE_INFO_POSITION) :
                        null;
        final Object infoPositionValue =
                infoPositionObject instanceof TableEditorFactory.InfoPosition
                        ?
                        infoPositionObject
                        :
                        optionHandler.getAttribute(TableEditorFactory.ATTRIBUTE_INFO_POSITION);
        final TableEditorFactory.InfoPosition infoPosition =
                infoPositionValue instanceof TableEditorFactory.InfoPosition
                        ?
                        (TableEditorFactory.InfoPosition) infoPositionValue
                        :
                        TableEditorFactory.InfoPosition.SOUTH;
        component = new CachedSizePanel(new BorderLayout());
        if (TableEditorFactory.InfoPosition.NONE != infoPosition) {
            // use a split pane to display the info text together with the table
            infoPane = new JEditorPane("text/html", emptyInfoHtml);
            infoPane.setEditable(false);
            // WEST and EAST place the panes side by side; NORTH and SOUTH stack them.
            final int orientation =
                    TableEditorFactory.InfoPosition.WEST == infoPosition
                            ||
                            TableEditorFactory.InfoPosition.EAST == infoPosition ?
                            JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
            final JSplitPane splitPane;
            // The info pane goes first for WEST or NORTH. Resize weight 0 there and 1 in the else
            // branch both give all extra space to the table, whichever side it is on.
            if (TableEditorFactory.InfoPosition.WEST == infoPosition
                    ||
                    TableEditorFactory.InfoPosition.NORTH == infoPosition) {
                splitPane = new JSplitPane(orientation, new JScrollPane(infoPane), tableScrollPane);
                splitPane.setResizeWeight(0);
            } else {
                splitPane = new JSplitPane(orientation, tableScrollPane, new JScrollPane(infoPane));
                splitPane.setResizeWeight(1);
            }
            splitPane.setOneTouchExpandable(true);
            component.add(splitPane, BorderLayout.CENTER);
        } else {
            component.add(tableScrollPane, BorderLayout.CENTER);
        }

        // Runs after the table is inside its scroll pane, so applyTheme can find the viewport to
        // colour.
        applyTheme(optionHandler, attributes);
        return component;
    }

    private JTable createTable(final OptionHandler optionHandler,
                               final TableEditorFactory factory,
                               final Map attributes) {
        // The tooltip fallback flag follows the same order as the info position: a Boolean in the
        // attributes map, else the handler attribute; anything but Boolean.TRUE turns it off.
        final Object nameTooltipFallbackObject =
                attributes != null ?
                        attributes
                                .get(TableEditorFactory.ATTRIBUTE_USE_ITEM_NAME_AS_TOOLTIP_FALLBACK) : null;
        final Object nameTooltipFallbackValue =
                nameTooltipFallbackObject instanceof Boolean ?
                        nameTooltipFallbackObject
                        : optionHandler.getAttribute(TableEditorFactory.ATTRIBUTE_USE_ITEM_NAME_AS_TOOLTIP_FALLBACK);
        // The model reads its rows from this compound editor; column 0 carries the node itself, as
        // SelectionHandler relies on.
        tableModel = new OptionTableModel(this);
        itemRenderer = new ItemCellRenderer(theme.tableGridColor);
        itemEditor = new ItemCellEditor(attributes);
        defaultRenderer = new TooltipRenderer(factory.getGuiFactory(), Boolean.TRUE.equals(nameTooltipFallbackValue));

        final JTable table = new OptionTable(tableModel);
        table.getSelectionModel().addListSelectionListener(new SelectionHandler());
        // Fills the per-item renderer and editor maps before any row is painted.
        registerRenderersAndEditors(optionHandler, factory);

        // manually tweak columns
        // a. the icon column
        final int collapsedIconWidth = collapsedIcon.getIconWidth();
        final int height = table.getRowHeight();
        final int width = Math.max(collapsedIconWidth + 2, height);
        final TableColumnModel columnModel = table.getColumnModel();
        final TableColumn iconColumn = columnModel.getColumn(0);
        iconColumn.setMinWidth(width);
        iconColumn.setPreferredWidth(width);
        iconColumn.setMaxWidth(width);
        iconColumn.setResizable(false);
        iconColumn.setCellRenderer(new SectionIconRenderer(theme.tableGridColor));
        // b. the name column - just set the default renderer
        columnModel.getColumn(1).setCellRenderer(defaultRenderer);
        // c. the value column
        final TableColumn valueColumn = columnModel.getColumn(2);
        // Column 2 shows the value; rendering and editing both go through the per-item maps.
        valueColumn.setCellRenderer(itemRenderer);
        valueColumn.setCellEditor(itemEditor);
        return table;
    }

    private void clearRegistrations() {
        // Called on reload so keys of items that no longer exist do not stay in the maps.
        itemRenderer.clearRenderers();
        itemEditor.clearEditors();
    }

    private void registerRenderersAndEditors(final OptionHandler optionHandler,
                                             final TableEditorFactory factory) {
        // Each item of each section is registered, whether or not addSections shows the section
        // row. The factory supplies the default renderer and editor, which the item's own
        // attributes can override.
        for (int s = 0, numberOfSections = optionHandler.sectionCount(); s < numberOfSections; ++s) {
            final OptionSection section = optionHandler.section(s);
            for (int i = 0, numberOfItems = section.itemCount(); i < numberOfItems; ++i) {
                final OptionItem item = section.item(i);
                itemRenderer.registerRenderer(item, factory.getDefaultRenderer(item));
                itemEditor.registerEditor(item, factory.getDefaultEditor(item));
            }
        }
    }

    /**
     * Does nothing when there is no info pane. A null or empty text shows the blank placeholder.
     */
    private void setInfoText(final String infoText) {
        if (infoPane != null) {
            if (infoText != null && infoText.length() > 0) {
                // Plain text is wrapped in html tags so the text/html pane renders it; text
                // already starting as HTML is set unchanged.
                if (!BasicHTML.isHTMLString(infoText)) {
                    infoPane.setText("<html>" + infoText + "</html>");
                } else {
                    infoPane.setText(infoText);
                }
            } else {
                infoPane.setText(emptyInfoHtml);
            }
            // Moves the caret to the start, so a long description is shown from its top rather
            // than where the previous text left it.
            infoPane.setCaretPosition(0);
        }
    }

    /**
     * Builds the map key for an item's renderer and editor. For example, context "Grid" and name
     * "Size" give "Grid.Size"; a missing or empty context gives just "Size". Two items with the
     * same context and name therefore share one entry, and the one registered last wins.
     */
    private static String getItemKey(final OptionItem item) {
        final String key;
        final String context = (String) item.getAttribute(contextAttribute);
        if (context != null && context.length() > 0) {
            key = context + "." + item.getName();
        } else {
            key = item.getName();
        }
        return key;
    }

    /**
     * A Theme in the attributes map wins, then one on the handler, then the look-and-feel theme.
     * Each colour a custom theme leaves null falls back to the matching default, so a theme that
     * sets only tableGridColor changes just the grid.
     */
    private void applyTheme(
            final OptionHandler optionHandler,
            final Map attributes) {
        // apply a custom theme if specified
        final Object themeObject =
                attributes != null ? attributes.get(TableEditorFactory.ATTRIBUTE_THEME) : null;
        final Object themeValue =
                themeObject instanceof TableEditorFactory.Theme ?
                        themeObject
                        :
                        optionHandler.getAttribute(TableEditorFactory.ATTRIBUTE_THEME);
        final TableEditorFactory.Theme t =
                themeValue instanceof TableEditorFactory.Theme ?
                        (TableEditorFactory.Theme) themeValue : theme;
        Color c;
        c = null != t.tableBackground ? t.tableBackground : theme.tableBackground;
        table.setBackground(c);
        c = null != t.tableForeground ? t.tableForeground : theme.tableForeground;
        table.setForeground(c);
        c = null != t.tableSelectionBackground ? t.tableSelectionBackground : theme.tableSelectionBackground;
        table.setSelectionBackground(c);
        c = null != t.tableSelectionForeground ? t.tableSelectionForeground : theme.tableSelectionForeground;
        table.setSelectionForeground(c);
        c = null != t.tableGridColor ? t.tableGridColor : theme.tableGridColor;
        table.setGridColor(c);
        c = null != t.tableViewportBackground ? t.tableViewportBackground : theme.tableViewportBackground;
        // Inside a JScrollPane the table's parent is the JViewport, whose background fills the
        // area below the last row.
        Container p;
        while ((p = table.getParent()) != null) {
            if (p instanceof JViewport) {
                p.setBackground(c);
                break;
            } else if (p instanceof JScrollPane) {
                ((JScrollPane) p).getViewport().setBackground(c);
                break;
            }
        }
        if (infoPane != null) {
            c = null != t.infoBackground ? t.infoBackground : theme.infoBackground;
            infoPane.setBackground(c);
            c = null != t.infoForeground ? t.infoForeground : theme.infoForeground;
            infoPane.setForeground(c);
            // HTML text takes its colour from the style sheet's body rule, so the foreground is
            // also set there; setForeground alone would leave the rendered text unchanged.
            StyleConstants.setForeground(((HTMLEditorKit) infoPane.getEditorKit()).getStyleSheet().getStyle("body"), c);
            c = null != t.infoSelectionBackground ? t.infoSelectionBackground : theme.infoSelectionBackground;
            infoPane.setSelectionColor(c);
            c = null != t.infoSelectionForeground ? t.infoSelectionForeground : theme.infoSelectionForeground;
            infoPane.setSelectedTextColor(c);
        }
    }

    //--------------------------------------------------------------------------
    // inner classes for selection handling, rendering and editing
    //--------------------------------------------------------------------------

    class SelectionHandler implements ListSelectionListener {
        /**
         * Adjusting events during a drag are skipped, so the info text changes only once the
         * selection settles.
         */
        public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                // The selected view row is used directly as the model row. A negative index means
                // nothing is selected, and the pane is cleared.
                final int modelIndex = table.getSelectedRow();
                if (modelIndex < 0) {
                    setInfoText(null);
                    return;
                }
                final EditorNode en = (EditorNode) tableModel.getValueAt(modelIndex, 0);
                // Sections and items keep their long description under different attribute names,
                // so the node kind picks the one to read.
                final Object info = en.getNodeAttribute(en.isSection() ? OptionSection.ATTRIBUTE_LONG_DESCRIPTION : OptionItem.ATTRIBUTE_LONG_DESCRIPTION);
                if (info instanceof String) {
                    setInfoText((String) info);
                    return;
                }
                // A missing or non-String description clears the pane rather than leaving the
                // previous row's text.
                setInfoText(null);
            }
        }
    }


    /**
     * Renders the name column: section rows in bold on the grid colour, item rows in plain text
     * with a tooltip. Display names come from the GUI factory and are cached by their lookup key.
     */
    private static final class TooltipRenderer implements TableCellRenderer {

        private GuiFactory guiFactory;
        private final boolean nameTooltipFallback;
        /**
         * Two renderers, one per row kind, so the bold font and grid background of section rows
         * never carry over into item rows.
         */
        private final DefaultTableCellRenderer boldRenderer;
        private final DefaultTableCellRenderer plainRenderer;
        /**
         * Maps lookup key to resolved display text; setGuiFactory empties it because the cached
         * texts depend on the factory.
         */
        private final Map tooltipCache;
        private Font boldFont;

        public TooltipRenderer(final GuiFactory guiFactory,
                               final boolean nameTooltipFallback) {
            super();
            this.guiFactory = guiFactory;
            this.nameTooltipFallback = nameTooltipFallback;
            this.boldRenderer = new DefaultTableCellRenderer();
            this.plainRenderer = new DefaultTableCellRenderer();
            this.tooltipCache = new HashMap();
            final Font theFont = this.boldRenderer.getFont();
            // Derived once from the renderer's initial font, keeping its name and size but making
            // it bold.
            this.boldFont = new Font(theFont.getFontName(), Font.BOLD, theFont.getSize());
        }

        public GuiFactory getGuiFactory() {
            return guiFactory;
        }

        public void setGuiFactory(final GuiFactory guiFactory) {
            this.guiFactory = guiFactory;
            // Cached names were resolved by the old factory, so they are dropped.
            tooltipCache.clear();
        }

        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            // The focus flag is passed as false for node rows, so name cells never draw a focus
            // border.
            if (value != null) {
                final EditorNode en = (EditorNode) value;
                final DefaultTableCellRenderer tmp;
                if (en.isSection()) {
                    tmp = boldRenderer;
                    tmp.getTableCellRendererComponent(table, getTooltipKey(en), isSelected, false, row, column);
                    // Unselected section rows take the grid colour; selected ones keep the
                    // selection colour set by the call above.
                    if (!isSelected) {
                        tmp.setBackground(table.getGridColor());
                    }
                    tmp.setFont(boldFont);
                } else {
                    tmp = plainRenderer;
                    tmp.getTableCellRendererComponent(table, getTooltipKey(en), isSelected, false, row, column);
                    updateTooltip((ItemEditorNode) en);
                }
                return tmp;
            } else {
                // A null value goes to the plain renderer with its tooltip removed, so no tooltip
                // from an earlier item row remains on it.
                plainRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                plainRenderer.setToolTipText(null);
                return plainRenderer;
            }
        }

        /**
         * Tooltip order: the item's own tip text, then the resource "<key>.TOOLTIP", then, if the
         * fallback is on, the resource "<key>" and finally the item name. For example, with no tip
         * text, a factory that echoes "<key>.TOOLTIP" back, and the fallback on, a resource
         * "Spacing" for the key shows "Spacing"; if that also echoes the key, the item name is
         * shown.
         */
        private void updateTooltip(final ItemEditorNode ien) {
            final OptionItem item = ien.getItem();
            final String key = EditorUtils.getResourceKey(item);
            String tooltipText = item.getTipText();
            if (tooltipText == null && guiFactory != null) {
                try {
                    tooltipText = guiFactory.getString(key + ".TOOLTIP");
                } catch (final MissingResourceException e) {
                    tooltipText = null;
                }
                if (tooltipText != null) {
                    // An empty result, or one ending in "TOOLTIP", counts as missing; this catches
                    // a factory that returns the key itself when no resource exists.
                    if (tooltipText.length() == 0 || tooltipText.endsWith("TOOLTIP")) {
                        tooltipText = null;
                    }
                }
            }
            if (tooltipText == null && isNameTooltipFallback(item)) {
                if (guiFactory != null) {
                    try {
                        tooltipText = guiFactory.getString(key);
                    } catch (final MissingResourceException e) {
                        tooltipText = null;
                    }
                }
                // A result equal to the key means no resource was found, so the plain item name is
                // used instead.
                if (tooltipText == null || tooltipText.length() == 0 || tooltipText.equals(key)) {
                    tooltipText = item.getName();
                }
            }
            plainRenderer.setToolTipText(tooltipText);
        }

        private boolean isNameTooltipFallback(final OptionItem item) {
            final String nameTooltipFallbackAttribute =
                    TableEditorFactory.ATTRIBUTE_USE_ITEM_NAME_AS_TOOLTIP_FALLBACK;
            // The global flag from construction turns the fallback on for all items; otherwise an
            // item can turn it on for itself with its own Boolean.TRUE attribute.
            return nameTooltipFallback || Boolean.TRUE.equals(item.getAttribute(nameTooltipFallbackAttribute));
        }

        /**
         * Despite its name, this resolves the text shown in the name cell. A non-empty context
         * String becomes the prefix with a dot, so context "Layout" and name "SPACING" look up
         * "Layout.SPACING".
         */
        private String getTooltipKey(final EditorNode en) {
            String prefix;
            final Object contextObject =
                    en.getNodeAttribute(en.isSection() ? "OptionSection.context" : "OptionItem.context");
            if (contextObject instanceof String) {
                prefix = (String) contextObject;
                if (prefix.length() > 0) {
                    prefix = prefix + ".";
                }
            } else {
                prefix = "";
            }
            return resolveText(prefix, en.getNodeName());
        }

        /**
         * A cached text is returned at once. Otherwise the factory is asked: a result equal to the
         * key means no translation, so the bare text is shown, while a null result caches the bare
         * text as well. Without a factory the bare text is returned and nothing is cached.
         */
        private String resolveText(final String prefix, final String text) {
            final String key = prefix + text;
            String result = (String) tooltipCache.get(key);
            if (result == null) {
                if (guiFactory != null) {
                    result = guiFactory.getString(key);
                    if (result != null) {
                        if (result.equals(key)) {
                            result = text;
                        }
                        tooltipCache.put(key, result);
                        return result;
                    }
                    tooltipCache.put(key, text);
                }
                result = text;
            }
            return result;
        }
    }


    /**
     * Renders the value column. Section rows get a blank cell, and each item row goes to the
     * renderer registered under its key. Rows without a registered renderer fall back to a default
     * renderer.
     */
    private static final class ItemCellRenderer implements TableCellRenderer {

        /**
         * Background of a cell whose item value is undefined, unless the row is selected.
         */
        private static final Color emptyBackground = LafDefaults.getUndefinedBackground();
        final DefaultTableCellRenderer defaultRenderer;
        final DefaultTableCellRenderer blankRenderer;
        final DefaultTableCellRenderer emptyRenderer;
        final Map renderers;

        public ItemCellRenderer(final Color gridBackground) {
            super();
            defaultRenderer = new DefaultTableCellRenderer();
            blankRenderer = new DefaultTableCellRenderer();
            blankRenderer.setText("");
            blankRenderer.setIcon(null);
            blankRenderer.setBackground(gridBackground);
            emptyRenderer = new DefaultTableCellRenderer();
            emptyRenderer.setText("");
            emptyRenderer.setIcon(null);
            emptyRenderer.setBackground(emptyBackground);
            renderers = new HashMap();
        }

        /**
         * A TableCellRenderer stored on the item itself wins over the factory's default. When
         * neither exists, no entry is added and the row is drawn by the default renderer.
         */
        public void registerRenderer(final OptionItem item,
                                     final TableCellRenderer renderer) {
            final String key = getItemKey(item);
            final Object rendererValue = item.getAttribute(rendererAttribute);
            if (rendererValue instanceof TableCellRenderer) {
                renderers.put(key, rendererValue);
                return;
            }
            if (renderer != null) {
                renderers.put(key, renderer);
            }
        }

        public void clearRenderers() {
            renderers.clear();
        }

        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value, final boolean isSelected,
                                                       boolean hasFocus,
                                                       final int row, final int column) {
            if (value != null) {
                // Node cells never draw a focus border; only the fallback at the end can keep the
                // table's focus flag.
                hasFocus = false;
                final EditorNode en = (EditorNode) value;
                if (en.isSection()) {
                    blankRenderer.getTableCellRendererComponent(table,
                            "", isSelected, false, row, column);
                    if (!isSelected) {
                        blankRenderer.setBackground(table.getGridColor());
                    }
                    return blankRenderer;
                } else {
                    final ItemEditorNode ien = (ItemEditorNode) en;
                    final String key = getItemKey(ien.getItem());
                    if (key != null) {
                        final TableCellRenderer renderer =
                                (TableCellRenderer) renderers.get(key);
                        if (renderer != null) {
                            // A renderer that owns the item editor gets the node first and renders
                            // even undefined values itself, so it can show that state in its own
                            // way.
                            if (renderer instanceof TableEditorFactory.ItemEditorOwner) {
                                ((TableEditorFactory.ItemEditorOwner) renderer).setEditor(ien);
                                return renderer.getTableCellRendererComponent(table,
                                        ien.getValue(), isSelected, false, row, column);
                            }
                            // Other renderers never see an undefined value; the empty renderer
                            // stands in, using the selection colour when the row is selected.
                            if (ien.isValueUndefined()) {
                                emptyRenderer.setBackground(isSelected ?
                                        table.getSelectionBackground() : emptyBackground);
                                return emptyRenderer;
                            } else {
                                return renderer.getTableCellRendererComponent(table,
                                        ien.getValue(), isSelected, false, row, column);
                            }
                        }
                    }
                }
            }
            return defaultRenderer.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);
        }
    }


    /**
     * Forwards editing to the editor registered for the row's item and relays its events, so the
     * table sees one cell editor for the whole value column. currentEditor holds the delegate of
     * the active or most recent edit.
     */
    private static final class ItemCellEditor implements TableCellEditor {

        final Map editors;
        final Map attributes;
        final ObjectStringConverter converter;
        TableCellEditor currentEditor;
        private List listeners = new ArrayList();
        /**
         * Re-fires the delegate's stop and cancel events with this editor as the source, to the
         * listeners the table registered here.
         */
        private CellEditorListener listenerProxy;

        public ItemCellEditor(final Map attributes) {
            this.attributes = attributes;
            this.editors = new HashMap();
            this.converter = ObjectStringConversion.getInstance();
            // Starts with a NullCellEditor, so stop and cancel calls before the first edit have a
            // delegate to reach.
            currentEditor = new NullCellEditor();
            listenerProxy =
                    new CellEditorListener() {
                        public void editingCanceled(final ChangeEvent ce) {
                            ItemCellEditor.this.fireEditingCanceled();
                        }

                        public void editingStopped(final ChangeEvent ce) {
                            ItemCellEditor.this.fireEditingStopped();
                        }
                    };
        }

        public void registerEditor(final OptionItem item,
                                   final TableCellEditor editor) {
            final String key = getItemKey(item);
            // Same precedence as for renderers: the item's own TableCellEditor, then the factory
            // default, and no entry when both are missing.
            final Object editorValue = item.getAttribute(editorAttribute);
            TableCellEditor ed = null;
            if (editorValue instanceof TableCellEditor) {
                ed = (TableCellEditor) editorValue;
            } else if (editor != null) {
                ed = editor;
            }
            if (ed != null) {
                editors.put(key, ed);
            }
        }

        public void clearEditors() {
            editors.clear();
        }

        public Component getTableCellEditorComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected, final int row, final int column) {
            // The proxy is detached from the previous delegate first, so its events stop reaching
            // the table's listeners.
            if (currentEditor != null) {
                currentEditor.removeCellEditorListener(listenerProxy);
                currentEditor = null;
            }
            Component editorComponent = null;
            final EditorNode en = (EditorNode) value;
            // Only nodes that are both editable and enabled get an editor component; for all
            // others null is returned and currentEditor stays null.
            if (en.isItemEditable() && en.isItemEnabled()) {
                final ItemEditorNode ien = (ItemEditorNode) en;
                final String key = getItemKey(ien.getItem());
                if (key != null) {
                    currentEditor = (TableCellEditor) editors.get(key);
                    if (currentEditor != null) {
                        currentEditor.addCellEditorListener(listenerProxy);
                        if (currentEditor instanceof TableEditorFactory.ItemEditorOwner) {
                            ((TableEditorFactory.ItemEditorOwner) currentEditor).setEditor(ien);
                        }
                        Object editorValue = ien.getValue();
                        // When the value is undefined, an item that keeps a backup value starts
                        // the editor from that value instead.
                        if (ien.isValueUndefined() && ien.getItem() instanceof BackupValueOwner) {
                            editorValue = ((BackupValueOwner) ien.getItem()).getBackupValue();
                        }
                        editorComponent =
                                currentEditor.getTableCellEditorComponent(
                                        table,
                                        editorValue,
                                        isSelected, row, column);
                        final boolean selectTextOnFocusGained;
                        // When an attributes map was given, only its flag counts and the node
                        // attribute is not read; without a map the node attribute decides.
                        if (attributes != null) {
                            selectTextOnFocusGained = Boolean.TRUE.equals(attributes.get("ItemEditor.selectTextOnFocusGained"));
                        } else {
                            selectTextOnFocusGained = Boolean.TRUE.equals(ien.getNodeAttribute("ItemEditor.selectTextOnFocusGained"));
                        }
                        if (selectTextOnFocusGained) {
                            // An editable text component selects all its text; other components
                            // can offer the same through TextSelectable.
                            if (editorComponent instanceof JTextComponent) {
                                final JTextComponent c = (JTextComponent) editorComponent;
                                if (c.isEditable()) {
                                    c.selectAll();
                                }
                            } else if (editorComponent instanceof TableEditorFactory.TextSelectable) {
                                ((TableEditorFactory.TextSelectable) editorComponent).selectAllText();
                            }
                        }
                        // Focus is requested so typing goes into the delegate's component right
                        // after editing starts.
                        editorComponent.requestFocus();
                    }
                }
            }
            return editorComponent;
        }

        /**
         * Uses one event object for all listeners, with this editor as its source.
         */
        private void fireEditingCanceled() {
            final ChangeEvent changeEvent = new ChangeEvent(this);
            for (int i = 0; i < listeners.size(); ++i) {
                ((CellEditorListener) listeners.get(i)).editingCanceled(changeEvent);
            }
        }

        private void fireEditingStopped() {
            final ChangeEvent changeEvent = new ChangeEvent(this);
            for (int i = 0; i < listeners.size(); ++i) {
                ((CellEditorListener) listeners.get(i)).editingStopped(changeEvent);
            }
        }

        /**
         * Stop, cancel and value requests all go to the delegate chosen by the last
         * getTableCellEditorComponent call.
         */
        public void cancelCellEditing() {
            currentEditor.cancelCellEditing();
        }

        public boolean stopCellEditing() {
            return currentEditor.stopCellEditing();
        }

        public Object getCellEditorValue() {
            return currentEditor.getCellEditorValue();
        }

        public boolean isCellEditable(final EventObject anEvent) {
            // Every event may start an edit; whether a row can really be edited is decided in
            // getTableCellEditorComponent.
            return true;
        }

        public boolean shouldSelectCell(final EventObject anEvent) {
            return true;
        }

        public void addCellEditorListener(final CellEditorListener l) {
            listeners.add(l);
        }

        public void removeCellEditorListener(final CellEditorListener l) {
            listeners.remove(l);
        }
    }


    /**
     * Renders the icon column: section rows show the expanded or collapsed icon, and every row
     * uses the grid colour as background.
     */
    private static final class SectionIconRenderer implements TableCellRenderer {

        final DefaultTableCellRenderer plainRenderer;
        final DefaultTableCellRenderer sectionRenderer;

        public SectionIconRenderer(final Color gridBackground) {
            this.plainRenderer = new DefaultTableCellRenderer();
            this.sectionRenderer = new DefaultTableCellRenderer();
            this.sectionRenderer.setText("");
            this.sectionRenderer.setBackground(gridBackground);
            this.sectionRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column) {
            if (value instanceof SectionEditor) {
                // The icon follows the section's isExpanded2 state each time the cell is painted.
                sectionRenderer.setIcon(((SectionEditor) value).isExpanded2() ? expandedIcon : collapsedIcon);
                sectionRenderer.setBackground(table.getGridColor());
                return sectionRenderer;
            } else {
                // Item rows are rendered with a null value and unselected, so the icon column
                // never shows the selection colour.
                plainRenderer.getTableCellRendererComponent(table, null, false, false, row, column);
                plainRenderer.setBackground(table.getGridColor());
                return plainRenderer;
            }
        }
    }


    /**
     * Panel that marks itself as a validate root and caches its minimum and preferred size after
     * the first computation. Later layout changes do not alter the cached values, while
     * setPreferredSize replaces the preferred one.
     */
    private static final class CachedSizePanel extends JPanel {

        private Dimension minimumSize;
        private Dimension preferredSize;

        public CachedSizePanel() {
        }

        public CachedSizePanel(final boolean isDoubleBuffered) {
            super(isDoubleBuffered);
        }

        public CachedSizePanel(final LayoutManager layout) {
            super(layout);
        }

        public CachedSizePanel(final LayoutManager layout,
                               final boolean isDoubleBuffered) {
            super(layout, isDoubleBuffered);
        }

        /**
         * Revalidation inside the panel stops here and does not spread to the enclosing
         * containers.
         */
        public boolean isValidateRoot() {
            return true;
        }

        public Dimension getMinimumSize() {
            if (minimumSize == null) {
                // Computed once; every later call returns the same Dimension object.
                minimumSize = super.getMinimumSize();
            }
            return minimumSize;
        }

        public Dimension getMaximumSize() {
            return super.getMaximumSize();
        }

        public Dimension getPreferredSize() {
            if (preferredSize == null) {
                preferredSize = super.getPreferredSize();
            }
            return preferredSize;
        }

        public void setPreferredSize(final Dimension preferredSize) {
            // The cache is cleared and the size passed to super, so the next getPreferredSize
            // caches the newly set size.
            this.preferredSize = null;
            super.setPreferredSize(preferredSize);
        }
    }
}
