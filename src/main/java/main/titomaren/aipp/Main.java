package main.titomaren.aipp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import commands.titomaren.aipp.AIPP;
import events.titomaren.aipp.PlayerListener;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plugin: loads config.yml from its data folder, writing the default one from the jar when it
 * is missing, then registers the /aipp command and the login listener.
 */
public class Main extends Plugin {
	private static Main instance;
	public Configuration config;

	public static Main getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		// Set first: AIPP reads it when it is built.
		instance = this;
		File file = new File(getDataFolder(), "config.yml");
		try {
			if (!file.exists()) {
				getDataFolder().mkdirs();
				// Only copied when missing, so an edited config.yml is kept across restarts.
				try (InputStream in = getResourceAsStream("config.yml")) {
					Files.copy(in, file.toPath());
				}
			}
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			// A load failure stops onEnable here, so neither the command nor the listener is
			// registered.
			throw new UncheckedIOException(e);
		}
		getProxy().getPluginManager().registerCommand(this, new AIPP());
		getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
	}

	public void saveConfig() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			// A failed save is only logged; the change stays in memory but is not in the file at
			// the next start.
			getLogger().severe("Could not save config.yml: " + e.getMessage());
		}
	}
}
