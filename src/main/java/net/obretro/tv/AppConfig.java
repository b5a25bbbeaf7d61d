/*
 * Process-wide holder for the loaded Configuration and a purchase-state flag, kept in one eagerly
 * created private instance and read and written only through static methods.
 */
package net.obretro.tv;

import net.obretro.model.Configuration;

public final class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private Configuration configuration;
    /**
     * False until setShouldUpdatePurchaseState is called; configuration likewise stays null until
     * setConfiguration runs.
     */
    private boolean shouldUpdatePurchaseState;

    private AppConfig() {
        // no instance
    }

    public static void setConfiguration(Configuration configuration) {
        instance.configuration = configuration;
    }

    public static Configuration getConfiguration() {
        return instance.configuration;
    }

    public static boolean isShouldUpdatePurchaseState() {
        return instance.shouldUpdatePurchaseState;
    }

    public static void setShouldUpdatePurchaseState(boolean shouldUpdatePurchaseState) {
        instance.shouldUpdatePurchaseState = shouldUpdatePurchaseState;
    }
}
