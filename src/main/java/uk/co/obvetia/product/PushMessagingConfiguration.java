/*
 * Lists push messaging providers and maps a name to one of them, ignoring case.
 */
package uk.co.obvetia.product;

public enum PushMessagingConfiguration {
	GOOGLE,
	AMAZON,
	NONE;

	public static final PushMessagingConfiguration DEFAULT = PushMessagingConfiguration.NONE;
	
	public static PushMessagingConfiguration fromName(String name) {
		for (PushMessagingConfiguration config : values()) {
			if (config.name().compareToIgnoreCase(name) == 0)
				return config;
		}

		// Unmatched names, such as "apple", fall back to NONE, which is also DEFAULT.
		return PushMessagingConfiguration.NONE;
	}
}
