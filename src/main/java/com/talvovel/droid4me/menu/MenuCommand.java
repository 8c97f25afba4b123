/*
 * Describes a menu entry once and adds it to a menu on demand: label, shortcuts, icon, and a
 * command kept public for the caller to run, whose isEnabled decides for a given business object
 * whether the entry can be chosen.
 */
package com.talvovel.droid4me.menu;

import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.framework.Commands;

/**
 * A menu entry which runs a command on a business object.
 */
public class MenuCommand<BusinessObjectClass>
{

  private final CharSequence text;

  private final int textResourceId;

  private final char numericalShortcut;

  private final char characterShortcut;

  private final int iconResourceId;

  public final Commands.Executable<BusinessObjectClass> executable;

  public MenuCommand(int textResourceId, char numericalShortcut, char characterShortcut, int iconResourceId,
      Commands.Executable<BusinessObjectClass> executable)
  {
    this(null, textResourceId, numericalShortcut, characterShortcut, iconResourceId, executable);
  }

  protected MenuCommand(CharSequence text, int textResourceId, char numericalShortcut, char characterShortcut, int iconResourceId,
      Commands.Executable<BusinessObjectClass> executable)
  {
    this.text = text;
    this.textResourceId = textResourceId;
    this.numericalShortcut = numericalShortcut;
    this.characterShortcut = characterShortcut;
    this.iconResourceId = iconResourceId;
    this.executable = executable;
  }

  /**
   * Adds the entry to the menu, enabled as the command is for that business object.
   */
  public final MenuItem addTo(Menu menu, int itemId, BusinessObjectClass businessObject)
  {
    // A non-null text wins over the resource id; itemId serves as both id and order, so item 3
    // gets id 3 and sorts after item 2.
    final MenuItem item = text != null ? menu.add(Menu.NONE, itemId, itemId, text) : menu.add(Menu.NONE, itemId, itemId, textResourceId);
    item.setShortcut(numericalShortcut, characterShortcut);
    // An icon id of 0 means no icon.
    if (iconResourceId != 0)
    {
      item.setIcon(iconResourceId);
    }
    // The enabled state is computed once, when the item is added, for that business object.
    return item.setEnabled(executable.isEnabled(businessObject));
  }

}
