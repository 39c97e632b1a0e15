// Stand-in for the system's shortcut service: Robolectric's LauncherApps refuses queries for pinned shortcuts
// alone, so this shadow answers them with all the shortcuts it holds (added with addDynamicShortcut).
package com.selvidex.ap37;

import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

import java.util.List;

@Implements(LauncherApps.class)
public class ShadowPinnedLauncherApps extends ShadowLauncherApps {
  @Implementation
  @Override
  protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
    // Overwrites the caller's flags, whereas the real service matches only the flags the query
    // asks for.
    return super.getShortcuts(query.setQueryFlags(
      LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC), user);
  }
}
