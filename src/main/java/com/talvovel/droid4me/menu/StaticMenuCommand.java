/*
 * Lets options-menu entries use a command that takes no business object, by wrapping it to fit
 * MenuCommand<Void>; such entries are added with a null business object.
 */
package com.talvovel.droid4me.menu;

import com.talvovel.droid4me.framework.Commands;

/**
 * A menu entry which runs a command on no business object: the options menu's.
 */
public class StaticMenuCommand
    extends MenuCommand<Void>
{

  public StaticMenuCommand(int textResourceId, char numericalShortcut, char characterShortcut, int iconResourceId,
      Commands.StaticExecutable executable)
  {
    super(null, textResourceId, numericalShortcut, characterShortcut, iconResourceId, adapt(executable));
  }

  public StaticMenuCommand(CharSequence text, char numericalShortcut, char characterShortcut, int iconResourceId,
      Commands.StaticExecutable executable)
  {
    // The resource id 0 is never read, since a non-null text is always used first.
    super(text, 0, numericalShortcut, characterShortcut, iconResourceId, adapt(executable));
  }

  private static Commands.Executable<Void> adapt(final Commands.StaticExecutable executable)
  {
    return new Commands.Executable<Void>()
    {

      public void run(Void businessObject)
      {
        executable.run();
      }

      public boolean isEnabled(Void businessObject)
      {
        return executable.isEnabled();
      }

    };
  }

}
