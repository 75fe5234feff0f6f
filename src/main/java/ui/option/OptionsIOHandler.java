package ui.option;

import java.util.Map;

/**
 * Reads and writes option values as string maps, nested for sections.
 */
public interface OptionsIOHandler {

  Map read(String name);

  void write(String name, Map values);
}
