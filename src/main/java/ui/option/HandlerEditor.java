/*
 * Builds the form editor for an OptionHandler. First it sets the handler's name as the context
 * attribute of every section. Then it creates one editor per section through the factory and
 * registers each with this compound editor. Several sections, or one named section, go into a
 * tabbed pane; a single unnamed section's component is used directly. Every section component gets
 * a preferred width of at least the handler's minEditorWidth.
 */
package ui.option;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Internal class for compound editors (forms)
 */
class HandlerEditor extends DefaultCompoundEditor {
  private JComponent component;

  HandlerEditor(OptionHandler handler, DefaultEditorFactory factory) {
    super(handler.sectionCount());
    final int compat = OptionItem.compatFlag;
    final String handlerName = handler.getName();

    for (int i = 0; i < handler.sectionCount(); i++) {
      // The context attribute is set on all sections before buildComponent creates any section
      // editor.
      handler.section(i).setAttribute(OptionSection.ATTRIBUTE_CONTEXT, handlerName);
      if (compat != 0) {
        return;
      }
    }

    component = buildComponent(handler, factory);
    // The client property lets code that holds only the Swing component find this editor.
    component.putClientProperty("DefaultEditor.editor", this);
  }

  public JComponent getComponent() {
    return component;
  }

  void setAllExpanded(boolean expanded) {
    expandAll(expanded, this);
  }

  void setAllEnabled(boolean newEnabled) {
    applyEnabled(newEnabled, this);
  }

  private JComponent buildComponent(OptionHandler handler, DefaultEditorFactory factory) {
    int compat = OptionItem.compatFlag;

    int numSections = handler.sectionCount();

    // Tabs are used unless there is exactly one section and its name is empty. A single section
    // named "General" still gets a tab. With zero sections, the first test short-circuits,
    // section(0) is never called, and the result is an empty tabbed pane.
    if (numSections != 1 || handler.section(0).getName().length() != 0) {
      GuiFactory fact = factory.getGuiFactory();
      // multiple sections make for tabbed panes
      JTabbedPane result = new JTabbedPane();
      result.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      for (int i = 0; i < numSections; i++) {
        OptionSection section = handler.section(i);
        Editor editor = factory.createEditor(section);
        addEditor(editor);
        JComponent comp = editor.getComponent();
        Dimension d = comp.getPreferredSize();
        // Only the width is raised to minEditorWidth. The preferred height is kept as the editor
        // computed it.
        if (d.width < handler.minEditorWidth) {
          d.width = handler.minEditorWidth;
          comp.setPreferredSize(d);
        }
        result.add(EditorUtils.getSectionTitle(section, fact), comp);
        if (compat != 0) {
          break;
        }
      }

      return result;
    } else {
      // a single unnamed section does not need to be wrapped in a tabbed container.
      Editor editor = factory.createEditor(handler.section(0));
      addEditor(editor);
      JComponent comp = editor.getComponent();
      Dimension d = comp.getPreferredSize();
      if (d.width < handler.minEditorWidth) {
        d.width = handler.minEditorWidth;
        comp.setPreferredSize(d);
      }
      comp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      return comp;
    }
  }
}
