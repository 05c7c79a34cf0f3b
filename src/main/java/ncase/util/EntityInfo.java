package ncase.util;

import java.util.StringTokenizer;

/**
 * A diary entity of a site: a device (type 0) or a room (type 1), the AE titles it stands for
 * and the modalities it takes. A modality list of "*" or "" takes any modality.
 */
public class EntityInfo {

	public int type;
	public String id, description, location, organization, aets, modalities;

	public EntityInfo(int type, String id, String description, String location,
			String organization, String aets, String modalities) {
		this.type = type;
		this.id = id;
		this.description = description;
		this.location = location;
		this.organization = organization;
		this.aets = aets;
		this.modalities = modalities;
	}

	public EntityInfo(int type, String id, String description, String location,
			String aets, String modalities) {
		this(type, id, description, location, null, aets, modalities);
	}

	/**
	 * True when the AE title is one of this entity's (separated by '\', ',' or blanks), or
	 * either side is "*".
	 */
	public boolean matchesAET(String aet) {
		// A null AE title matches any entity, and a null AE list matches any title.
		if (aet == null || "*".equals(aet.trim()) || aets == null || "*".equals(aets.trim()))
			return true;
		// Tokens are compared exactly, so AE titles match case-sensitively.
		StringTokenizer st = new StringTokenizer(aets, "\\, ");
		while (st.hasMoreTokens())
			if (aet.trim().equals(st.nextToken()))
				return true;
		return false;
	}

	/**
	 * True when this entity takes one of the given modalities (separated by '\', ',', '/' or
	 * blanks), when it takes any modality, or when none is given.
	 */
	public boolean matchesModalities(String mods) {
		if (modalities == null || modalities.trim().length() == 0 || "*".equals(modalities.trim()))
			return true;
		// No requested modality means no restriction.
		if (mods == null || mods.trim().length() == 0)
			return true;
		// Modalities match ignoring case, unlike AE titles; e.g. "ct/MR" matches an entity that
		// takes "MR".
		StringTokenizer st = new StringTokenizer(mods, "\\,/ ");
		while (st.hasMoreTokens()) {
			String mod = st.nextToken();
			// A tokenizer can be walked only once, so the own list is split again for each
			// requested modality.
			StringTokenizer own = new StringTokenizer(modalities, "\\,/ ");
			while (own.hasMoreTokens())
				if (mod.equalsIgnoreCase(own.nextToken()))
					return true;
		}
		return false;
	}
}
