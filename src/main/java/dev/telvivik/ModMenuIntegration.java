/*
 * Gives Mod Menu a config screen factory that opens TelviVikScreen, passing the current screen as
 * its parent.
 */
package dev.telvivik;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return TelviVikScreen::new;
    }
}
