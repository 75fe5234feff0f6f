package ui.option;

/**
 * An item that keeps the value it was created with.
 */
public interface BackupValueOwner {

  Object getBackupValue();
}
