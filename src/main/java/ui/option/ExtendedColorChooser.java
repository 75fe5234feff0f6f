/*
 * A JColorChooser variant whose selection model and RGB panel carry an alpha channel. The
 * constructors install an AlphaColorSelectionModel, and then initChooserPanels replaces the Swing
 * RGB panel with RgbaChooserPanel. The model's setSelectedColor keeps the current alpha whenever
 * another panel sets a color, while setColorDirect and setAlpha write alpha explicitly.
 * RgbaChooserPanel's sliders and spinners write the whole RGBA color to the model. Model changes
 * come back through updateChooser, which the updating flag guards so the controls don't write back
 * while they are being synced. showDialog runs a modal dialog and reads the result from a
 * ColorCaptureListener after the dialog is closed.
 */
package ui.option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicColorChooserUI;

import y.base.Graph;

/**
 * <code>ColorChooser</code> with alpha channel.
 */
class ExtendedColorChooser extends JColorChooser {

  /**
   * Create a color chooser with white as the initial selected color.
   */
  public ExtendedColorChooser() {
    // The alpha-aware model has to be passed to the super constructor, so it is in place before
    // the panels are set up and read from it.
    super(new AlphaColorSelectionModel());
    initChooserPanels();
  }

  private void initChooserPanels() {
    // When OptionItem.compatFlag is nonzero, the loop returns on its first pass, so no panel is
    // removed and the RGBA panel is not added.
    int compat = OptionItem.compatFlag;

    // replace swings RGB editor with our extended one
    AbstractColorChooserPanel rgbaPanel = new RgbaChooserPanel(this);

    // The loop walks the array obtained before any removal, so removing a panel inside the loop
    // doesn't shift the elements still to be visited.
    AbstractColorChooserPanel[] panels = getChooserPanels();
    for (int i = 0; i < panels.length; i++) {
      AbstractColorChooserPanel p = panels[i];
      if (compat != 0) {
        return;
      }

      // The Swing RGB panel class is package-private in javax.swing.colorchooser, so it can only
      // be matched by its class name.
      if ("javax.swing.colorchooser.DefaultRGBChooserPanel".equals(p.getClass().getName())) {
        removeChooserPanel(p);
      }
    }

    // The RGBA panel is appended after all remaining panels, so it appears as the last tab.
    addChooserPanel(rgbaPanel);
  }

  /**
   * Create an extended color chooser with the given color pre-selected.
   */
  public ExtendedColorChooser(Color initialColor) {
    super(new AlphaColorSelectionModel(initialColor));
    initChooserPanels();
  }

  /**
   * Sets the current color of this ColorChooser including its alpha value.
   */
  public void setColor(Color color) {
    // JColorChooser.setColor routes through setSelectedColor, which would keep the old alpha. For
    // example, with alpha 255 in the model, setting (10,20,30,128) would store alpha 255, whereas
    // setColorDirect stores 128. The super call is only reached for a model of another type, or
    // when compatFlag is nonzero.
    ColorSelectionModel csm = getSelectionModel();
    if (csm instanceof AlphaColorSelectionModel) {
      ((AlphaColorSelectionModel) csm).setColorDirect(color);
      if (OptionItem.compatFlag == 0) {
        return;
      }
    }

    super.setColor(color);
  }

  /**
   * Resets the UI property to a value from the current look and feel.
   */
  public void updateUI() {
    // The look and feel is matched by class name. Under any other look and feel, super.updateUI
    // installs the UI that UIManager supplies.
    if (UIManager.getLookAndFeel().getClass().getName().equals(
        "com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
      // plaf workaround for GTK PLAF:
      setUI(BasicColorChooserUI.createUI(this));
      if (OptionItem.compatFlag == 0) {
        return;
      }
    }
    super.updateUI();
  }

  /**
   * Shows a modal color-chooser dialog and returns the chosen color.
   */
  public static Color showDialog(Component component, String title, Color initialColor)
    throws HeadlessException {

    // A null initial color becomes white. This matters because the alpha model and the RGBA panel
    // both read the current color and need it to be non-null.
    ExtendedColorChooser chooser = new ExtendedColorChooser(
        (initialColor != null ? initialColor : Color.white));
    // The capture listener is passed as the OK listener of createDialog, and no cancel listener is
    // given. Cancel or closing the window therefore leaves the captured color null, and showDialog
    // returns null.
    ColorCaptureListener capture = new ColorCaptureListener(chooser);
    chooser.setLocale(UIManager.getDefaults().getDefaultLocale());
    JDialog dialog = createDialog(component, title, true, chooser, capture, null);
    // Closing the window only hides it. The component listener below then disposes the dialog on
    // that hide, so every way of closing ends with dispose.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        e.getWindow().hide();
      }
    });
    dialog.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        ((Window) e.getComponent()).dispose();
      }
    });
    // The dialog is modal, so show blocks until it is hidden. By then the OK action, if any, has
    // stored the color.
    dialog.show();

    return capture.getColor();
  }

  /**
   * Helper listener to grab the selected color afterwards.
   */
  private static class ColorCaptureListener implements ActionListener, Serializable {

    /**
     * This is the chooser read when OK fires. color stays null until actionPerformed runs.
     */
    JColorChooser chooser;
    Color color;

    public ColorCaptureListener(JColorChooser chooser) {
      this.chooser = chooser;
    }

    public void actionPerformed(ActionEvent e) {
      color = chooser.getColor();
    }

    public Color getColor() {
      return color;
    }
  }

  /**
   * <code>ColorSelectionModel</code> that also is able to handle alpha.
   */
  private static class AlphaColorSelectionModel extends DefaultColorSelectionModel {

    public AlphaColorSelectionModel() {
      super();
    }

    public AlphaColorSelectionModel(Color color) {
      super(color);
    }

    /**
     * The new color's RGB is kept and the current alpha is reused. For example, with (0,0,0,100)
     * selected, setting Color.red stores (255,0,0,100). Both the current color and the argument
     * must be non-null.
     */
    public void setSelectedColor(Color color) {
      int alpha = getSelectedColor().getAlpha();
      super.setSelectedColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
    }

    /**
     * Changes the alpha of the selected color.
     */
    void setAlpha(int alpha) {
      // Only the alpha is replaced, and RGB stays as selected. Like any Color constructor call, an
      // alpha outside 0 to 255 throws IllegalArgumentException.
      Color color = getSelectedColor();
      super.setSelectedColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
    }

    /**
     * Sets the selected color including its own alpha value.
     */
    void setColorDirect(Color color) {
      // This bypasses the alpha-preserving override above, so the argument's own alpha is stored.
      super.setSelectedColor(color);
    }
  }

  /**
   * Extended RGB panel with alpha information.
   */
  static class RgbaChooserPanel extends AbstractColorChooserPanel implements ChangeListener {
    /**
     * Each channel has a slider and a spinner that share the range 0 to 255. This panel listens to
     * all eight controls.
     */
    protected JSlider redSlider;
    protected JSpinner redSpinner;
    protected JSlider greenSlider;
    protected JSpinner greenSpinner;
    protected JSlider blueSlider;
    protected JSpinner blueSpinner;
    protected JSlider alphaSlider;
    protected JSpinner alphaSpinner;
    private final int minValue;
    private final int maxValue;
    /**
     * This is true while syncControls copies the model into the controls. The change events those
     * updates raise are then ignored by stateChanged.
     */
    private boolean updating;
    private final ExtendedColorChooser chooser;

    /**
     * Only references are stored here. The controls are created in buildChooser when the panel is
     * installed into a chooser.
     */
    public RgbaChooserPanel(ExtendedColorChooser chooser) {
      this.chooser = chooser;
      minValue = 0;
      maxValue = 255;
      updating = false;
    }

    protected void buildChooser() {
      int compat = OptionItem.compatFlag;

      // Unlike the red, green and blue labels, the alpha label has no UIManager key and uses this
      // fixed text.
      String alphaString = "Alpha";
      String redString = UIManager.getString("ColorChooser.rgbRedText");
      String greenString = UIManager.getString("ColorChooser.rgbGreenText");
      String blueString = UIManager.getString("ColorChooser.rgbBlueText");

      // Every slider and spinner starts at the matching component of the model's current color,
      // alpha included.
      Color color = chooser.getSelectionModel().getSelectedColor();

      // red label, slider, spinner
      JLabel redLabel = new JLabel(redString);
      redSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getRed());
      // With a maximum of 255, major ticks fall every 85 (0, 85, 170, 255) and minor ticks every
      // 17.
      redSlider.setMajorTickSpacing(maxValue / 3);
      redSlider.setMinorTickSpacing(maxValue / 3 / 5);
      redSlider.setPaintTicks(true);
      redSlider.setPaintLabels(true);
      redLabel.setLabelFor(redSlider);
      // The spinner's model uses int values with step 1. This is why stateChanged and syncControls
      // can cast its value to Integer.
      redSpinner = new JSpinner(new SpinnerNumberModel(color.getRed(), minValue, maxValue, 1));
      JPanel panel = new JPanel();
      redSpinner.addChangeListener(this);
      panel.add(redSpinner);
      redSlider.addChangeListener(this);
      // Look-and-feels that read the "JSlider.isFilled" client property, such as Metal, fill the
      // track up to the thumb.
      redSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

      JLabel greenLabel = new JLabel(greenString);
      greenSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getGreen());
      greenSlider.setMajorTickSpacing(maxValue / 3);
      greenSlider.setMinorTickSpacing(maxValue / 3 / 5);
      greenSlider.setPaintTicks(true);
      greenSlider.setPaintLabels(true);
      greenLabel.setLabelFor(greenSlider);
      greenSpinner = new JSpinner(new SpinnerNumberModel(color.getGreen(), minValue,
          maxValue, 1));
      JPanel panel2 = new JPanel();
      greenSpinner.addChangeListener(this);
      panel2.add(greenSpinner);
      greenSlider.addChangeListener(this);
      greenSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

      JLabel blueLabel = new JLabel(blueString);
      blueSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getBlue());
      blueSlider.setMajorTickSpacing(maxValue / 3);
      blueSlider.setMinorTickSpacing(maxValue / 3 / 5);
      blueSlider.setPaintTicks(true);
      blueSlider.setPaintLabels(true);
      blueLabel.setLabelFor(blueSlider);
      blueSpinner = new JSpinner(new SpinnerNumberModel(color.getBlue(), minValue, maxValue, 1));
      JPanel panel3 = new JPanel();
      blueSpinner.addChangeListener(this);
      panel3.add(blueSpinner);
      blueSlider.addChangeListener(this);
      blueSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

      // alpha label, slider and spinner
      JLabel alphaLabel = new JLabel(alphaString);
      alphaSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getAlpha());
      alphaSlider.setMajorTickSpacing(maxValue / 3);
      alphaSlider.setMinorTickSpacing(maxValue / 3 / 5);
      alphaSlider.setPaintTicks(true);
      alphaSlider.setPaintLabels(true);
      alphaSpinner = new JSpinner(new SpinnerNumberModel(color.getAlpha(), minValue, maxValue, 1));
      alphaLabel.setLabelFor(alphaSlider);
      JPanel panel4 = new JPanel();
      alphaSpinner.addChangeListener(this);
      panel4.add(alphaSpinner);
      alphaSlider.addChangeListener(this);
      alphaSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

      setLayout(new BorderLayout());
      setLayout(new GridBagLayout());

      // The grid has four rows: red, green, blue and alpha. Each row has a label at line start, a
      // centered slider and the spinner's panel. The constraints object is reused, so gridx, gridy
      // and anchor are reset for every cell.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.LINE_START;
      add(redLabel, constraints);
      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.CENTER;
      add(redSlider, constraints);
      constraints.gridx = 2;
      add(panel, constraints);

      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.anchor = GridBagConstraints.LINE_START;
      add(greenLabel, constraints);
      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.CENTER;
      add(greenSlider, constraints);
      constraints.gridx = 2;
      add(panel2, constraints);

      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.anchor = GridBagConstraints.LINE_START;
      add(blueLabel, constraints);
      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.CENTER;
      add(blueSlider, constraints);
      constraints.gridx = 2;
      add(panel3, constraints);

      constraints.gridx = 0;
      constraints.gridy = 3;
      constraints.anchor = GridBagConstraints.LINE_START;
      add(alphaLabel, constraints);
      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.CENTER;
      add(alphaSlider, constraints);
      constraints.gridx = 2;
      add(panel4, constraints);

      if (compat != 0) {
        Graph.compatFlag = !Graph.compatFlag;
      }
    }

    /**
     * Swing calls this when the chooser's model changes. The flag stops the slider and spinner
     * events raised by syncControls from being written back to the model.
     */
    public void updateChooser() {
      if (!updating) {
        updating = true;
        syncControls(getColorFromModel());
        updating = false;
      }
    }

    /**
     * This text is the title of the panel's tab in the chooser.
     */
    public String getDisplayName() {
      return "RGBA";
    }

    public Icon getLargeDisplayIcon() {
      return null;
    }

    public Icon getSmallDisplayIcon() {
      return null;
    }

    /**
     * It reads the same UIManager key as the Swing RGB panel and accepts an Integer or a numeric
     * String. Any other value, or an unparsable string such as "G", gives -1.
     */
    public int getMnemonic() {
      Object value = UIManager.get("ColorChooser.rgbMnemonic");
      if (value instanceof Integer) {
        return ((Integer) value).intValue();
      }
      if (value instanceof String) {
        try {
          return Integer.parseInt((String) value);
        } catch (NumberFormatException nfe) {
        }
      }
      return -1;
    }

    /**
     * It parses the displayed mnemonic index in the same way as getMnemonic, with -1 when the key
     * is missing or unparsable.
     */
    public int getDisplayedMnemonicIndex() {
      Object value = UIManager.get("ColorChooser.rgbDisplayedMnemonicIndex");
      if (value instanceof Integer) {
        return ((Integer) value).intValue();
      }
      if (value instanceof String) {
        try {
          return Integer.parseInt((String) value);
        } catch (NumberFormatException nfe) {
        }
      }
      return -1;
    }

    /**
     * A slider event reads all four sliders, and a spinner event reads all four spinners. Either
     * way the full RGBA color goes to setColorDirect, so the panel's alpha is kept. For example,
     * dragging red to 200 stores (200,g,b,a). The model change then calls updateChooser, which
     * sets redSpinner to 200, and that spinner event is ignored because updating is true.
     */
    public void stateChanged(ChangeEvent e) {
      if (e.getSource() instanceof JSlider) {
        if (!updating) {
          int alpha = alphaSlider.getValue();
          int red = redSlider.getValue();
          int green = greenSlider.getValue();
          int blue = blueSlider.getValue();
          AlphaColorSelectionModel model = (AlphaColorSelectionModel) chooser.getSelectionModel();
          model.setColorDirect(new Color(red, green, blue, alpha));
          if (OptionItem.compatFlag == 0) {
            return;
          }
        }
      }

      if (e.getSource() instanceof JSpinner) {
        if (!updating) {
          int alpha = ((Integer) (alphaSpinner.getValue())).intValue();
          int red = ((Integer) (redSpinner.getValue())).intValue();
          int green = ((Integer) (greenSpinner.getValue())).intValue();
          int blue = ((Integer) (blueSpinner.getValue())).intValue();
          AlphaColorSelectionModel model = (AlphaColorSelectionModel) chooser.getSelectionModel();
          model.setColorDirect(new Color(red, green, blue, alpha));
        }
      }
    }

    /**
     * Only controls whose value differs from the model are set, so a control the user is moving
     * isn't reassigned its own value.
     */
    private void syncControls(Color color) {
      int red = color.getRed();
      int blue = color.getBlue();
      int green = color.getGreen();
      int alpha = color.getAlpha();
      if (redSlider.getValue() != red) {
        redSlider.setValue(red);
      }
      if (greenSlider.getValue() != green) {
        greenSlider.setValue(green);
      }
      if (blueSlider.getValue() != blue) {
        blueSlider.setValue(blue);
      }
      if (alphaSlider.getValue() != alpha) {
        alphaSlider.setValue(alpha);
      }
      if (((Integer) redSpinner.getValue()).intValue() != red) {
        redSpinner.setValue(new Integer(red));
      }
      if (((Integer) greenSpinner.getValue()).intValue() != green) {
        greenSpinner.setValue(new Integer(green));
      }
      if (((Integer) blueSpinner.getValue()).intValue() != blue) {
        blueSpinner.setValue(new Integer(blue));
      }
      if (((Integer) alphaSpinner.getValue()).intValue() != alpha) {
        alphaSpinner.setValue(new Integer(alpha));
      }
    }
  }
}
