package ui.option;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that takes only the text of an integer: digits after an
 * optional minus sign, which an unsigned document refuses.
 */
class IntegerDocument extends PlainDocument {

  private boolean unsigned;

  void setUnsigned(boolean unsigned) {
    this.unsigned = unsigned;
  }

  public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
    String current = getText(0, getLength());
    if (accepts(current.substring(0, offset) + text + current.substring(offset), unsigned ? "" : "-?")) {
      super.insertString(offset, text, a);
    }
  }

  /**
   * Tells whether the whole text, a number being typed, may stand in the document.
   */
  boolean accepts(String text, String sign) {
    return text.matches(sign + "\\d*");
  }
}
