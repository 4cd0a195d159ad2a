/*
 * Declares an empty subclass of SettingsEditor that inherits its behavior unchanged, adding no
 * members.
 */
package com.telrelin.PhotoBook.Free;

import com.telrelin.PhotoBook.SettingsEditor;

public class SettingsEditorFree extends SettingsEditor {
}
