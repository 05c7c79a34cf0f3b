package ncase.util;
import java.util.StringTokenizer;
import java.util.Vector;

public final class DicomDict {
	/**
	 * Read once when the class loads; later changes to the UI default charset are not seen by the
	 * overloads that fall back to it.
	 */
	private static String defaultCharset = NCaseUI.getDefaultCharset();

	/**
	 * Builds one fixed-column line: tag, size, VR, VM, description and value. VR comes from the
	 * caller, else the dictionary, else "UN".
	 */
	public static String toString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset,
		String charset) {
			
			String out = dicomTag;
		
			// 0. Get DICOM defition information
			String[] dicomInfo = getInfo(dicomTag);
		
			// 1. Insert the bytes's size
			int size = 0;
			if (bytes != null) {
				size = bytes.length - offset;
			}
			
			String spacer = "          ";
			// " SZ=" plus the size, padded and cut to 12 characters so the columns line up. Sizes
			// over 8 digits are cut.
			out += (" SZ=" + size + spacer).substring(0, 12);
			
			// 2. Indicate the DICOM type
			if (dicomType != null) {
				out += (" VR=" + dicomType);
	
			} else if (dicomInfo != null) {
				out += (" VR=" + dicomInfo[0]);
				
			} else {
				out += (" VR=UN");
			}
			
			// 3. Insert the value multiplicity
			if (dicomType != null) {
				// A caller-supplied type always gets multiplicity 1.
				out += (" VM=1  ");
				
			} else if (dicomInfo != null) {
				String temp = " VM=" + dicomInfo[1] + "  ";
				// Padded and cut to 7 characters: "1-n" fits exactly, "1" becomes " VM=1  ".
				out += (temp.substring(0, 7));
				
			} else {
				out += (" VM=1-n");
			}
			
			// 4. Provide detailed information about the DICOM tag
			String description = "unknown tag";
			if (dicomInfo != null) {
				description = dicomInfo[2];
				
			} else if ((Integer.parseInt(dicomTag.substring(3, 7), 16) & 1) == 1) {
				description = "PRIVATE TAG";
			}
			
			// Keeps the description at 32 columns: longer text becomes 29 characters plus "...".
			if (description.length() > 32) {
				out += (" " + description.substring(0, 29) + "...");
			} else {
				out += (" " + (description + "                               ").substring(0, 32));
			}
			
			// 5. If there is a value, stick it on the end
			if (bytes == null) {
				out += (" \\null");
			} else {
				out += (" \\" + valueString(dicomTag, dicomType, bytes, offset, charset));
			}
			
			return out;
	}
	
	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		byte[] bytes,
		int offset) {
			return valueString(dicomTag, null, bytes, offset, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes) {
			return valueString(dicomTag, dicomType, bytes, 0, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset) {
			return valueString(dicomTag, dicomType, bytes, offset, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset,
		String charsetSpecString) {
			// No bytes?
			if (bytes == null) {
				return "MISSING VALUE";
			}
			
			// Translate the bytes to a String.
			String name = "?";
			
			DicomCharsets charsetSpec = new DicomCharsets(charsetSpecString);
		
			// Some bytes found...check Dictionary...
			if (dicomType == null) {
				// The dictionary type is used only when the caller gave none.
				String[] dicomInfo = getInfo(dicomTag);
				if (dicomInfo != null) {
					dicomType = dicomInfo[0];
				}
			}
			
			// Is the DICOM tag unknown to the dictionary?
			// Process bytes by type...
			if ((bytes.length - offset) <= 0) {
				name = "";
				
			} else if (dicomType == null) {
				
				// The bytes are a short, do the conversion.
				if ((bytes.length - offset) == 2) {
					// Little-endian, hex without leading zeros: {0x34,0x12} gives "0x1234".
					name = "0x"+Integer.toHexString((int)(((bytes[offset+1]&255)<<8) | (bytes[offset]&255)));
				
				// The bytes are an int, do the conversion.
				} else if ((bytes.length - offset) == 4) {
					name = "0x"+Integer.toHexString((int)(( (bytes[offset+3]&255)<<24) | ( (bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255)));
				
				// This value (if String) must be usable as-is.
				} else {
					try {
						// Decoded with the platform default charset, not the DICOM one.
						name = (new String(bytes, offset, bytes.length - offset)).trim();
					} catch (Exception e) {
						name = "?";
					}
					
					// Prune to common display size :)
					if (name.length() > 32) {
						name = name.substring(0, 29) + "...";
					}
				}
			
			// Divide by DICOM-type.
			} else {
				if (dicomType.equals("PN")) {
					DicomName dicomName = new DicomName(bytes, 0, bytes.length, charsetSpecString);
					name = dicomName.getName();
	
				} else if (dicomType.equals("AS")
					|| dicomType.equals("AE")
					|| dicomType.equals("CS")
					|| dicomType.equals("DA")
					|| dicomType.equals("DS")
					|| dicomType.equals("IS")
					|| dicomType.equals("TM")
					|| dicomType.equals("UI")) {
						// DICOM strings can only have the system default character set
						name = getDecodedString(bytes, NCaseUI.getSystemCharset()).trim();
					
				} else if (dicomType.equals("LT")
					|| dicomType.equals("LO")
					|| dicomType.equals("SH")
					|| dicomType.equals("ST")) {
						// Text values use the primary character set of the specification
						name = getDecodedString(bytes, charsetSpec.getPrimary()).trim();

				} else if (dicomType.equals("US")
					|| dicomType.equals("SS")) {
						
						StringBuffer buf = new StringBuffer(3 * bytes.length);
						
						// Reads shorts until running past the end of the array
						int i = offset;
						try {
							buf.append((int)(((bytes[i+1]&255)<<8) | (bytes[i]&255)));
							// The loop only ends when an index runs past the array, so the
							// exception is the normal exit. Values are little-endian and an odd
							// trailing byte is dropped: {0x01,0x00,0x02,0x00} gives "1,2". A
							// single byte leaves the text empty.
							while (true) {
								i += 2;
								buf.append("," + (int)(((bytes[i+1]&255)<<8) | (bytes[i]&255)));
							}
						} catch (Exception ne) {}
						
						name = new String(buf);
						
				} else if (dicomType.equals("UL")) {
						try {
							int bVal = (int)( ((bytes[offset+3]&255)<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							name = "0x"+Integer.toHexString(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Unsigned long[" + bytes.length + "] = " + bytes;
							}
						}

				} else if (dicomType.equals("SL")) {
						try {
							int bVal = (int)( (bytes[offset+3]<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							name = "0x"+Integer.toHexString(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Signed long[" + bytes.length + "] = " + bytes;
							}
						}

				} else if (dicomType.equals("FL")) {
						try {
							int bVal = (int)( ((bytes[offset+3]&255)<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							// Little-endian IEEE 754 single: {0x00,0x00,0x80,0x3f} gives "1.0".
							name = "" + Float.intBitsToFloat(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Float[" + bytes.length + "] = " + bytes;
							}
						}
					
				} else if (dicomType.equals("FD")) {
						try {
							long bVal = ((bytes[offset+7]&255L)<<56)
									| ((bytes[offset+6]&255L)<<48)
									| ((bytes[offset+5]&255L)<<40)
									| ((bytes[offset+4]&255L)<<32)
									| ((bytes[offset+3]&255L)<<24)
									| ((bytes[offset+2]&255L)<<16)
									| ((bytes[offset+1]&255L)<<8)
									| (bytes[offset]&255L);
									
							// Little-endian IEEE 754 double.
							name = "" + Double.longBitsToDouble(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Double[" + bytes.length + "] = " + bytes;
							}
						}
					
				} else if (dicomType.equals("AT")) {
						try {
							name = "";
							String tag;
							// Shows at most four tags (16 bytes). A shorter value stops at the
							// first incomplete tag and keeps the tags built so far.
							for (int t = offset; t < offset + 16; t += 4) {
								tag = "[0x"+Integer.toHexString( (int)( ((bytes[t+1]&255)<<8) | (bytes[t]&255) ))+"]" +
									  "[0x"+Integer.toHexString( (int)( ((bytes[t+3]&255)<<8) | (bytes[t+2]&255) ))+"]";
								if (t > offset) {
									name += ", " + tag;
								} else {
									name += tag;
								}
							}
							
							if (bytes.length > offset + 16) {
								name += " ...";
							}
							
						} catch (Exception e) {}
												
				} else if (dicomType.equals("SQ")) {
						try {
							// Read the first tag inside the sequence value
							String sliceStart = "000" + Integer.toHexString( (int)( ((bytes[offset+1]&255)<<8) | (bytes[offset]&255) ) );
							sliceStart = "[0x" + sliceStart.substring(sliceStart.length() - 4) + "]";
							
						    String tagIdentity = "000" + Integer.toHexString( (int)( ((bytes[offset+3]&255)<<8) | (bytes[offset+2]&255) ) );
						    tagIdentity = "[0x" + tagIdentity.substring(tagIdentity.length() - 4) + "]";
						    
						    tagIdentity = sliceStart+tagIdentity;
						    
							if ("[0xfffe][0xe000]".equals(tagIdentity)) {
								name = "SEQUENCE ITEM...";
							} else if ("[0xfffe][0xe00d]".equals(tagIdentity)) {
								name = "END SEQUENCE ITEM"; // (Nested End)
							} else if ("[0xfffe][0xe0dd]".equals(tagIdentity)) {
								name = "...END OF SEQUENCE";
							} else {
								// Nested tag: show its value after the tag and length
								name = valueString(tagIdentity, bytes, offset+8) + " ...";
							}
						} catch (Exception e) {}

				} else if (isStringValue(bytes, offset)) {
					try {
						name = (new String(bytes, offset, bytes.length - offset)).trim();
					} catch (Exception e) {
						name = "?";
					}
					
					// Prune to common display size :)
					if (name.length() > 64) {
						name = name.substring(0, 61) + "...";
					}
				
				// Hard-wired encrypted value tag
				} else if ("[0x0007][0x0005]".equals(dicomTag)) {
					name = "Encrypted Value";
					
				// Bytes are not representation of String, interpret carefully...
				} else {
					int size = bytes.length - offset;
					String prefix = dicomType + "[" + size + "]=?";
	
					// Structure value?
					if (size == 1) {
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+">";
		
					// Structure value?
					}else if (size == 2) {
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
						
					// Structure value?
					} else if (size == 4) {
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
		
					// Structure definition?
					} else if (size == 8) {
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
						
					// Short array value?
					} else if (size <= 64) {
						name = prefix + " < Sequence, UID or Array>";
						
					// Moderate-sized array value?
					} else if (size < 4096) {
						name = prefix + " < Structure/Sequence, Icon or Array>";
						
					// This is probably an image of some kind...
					} else {
						name = prefix + " < Image ?>";
					}
				}
			}
			
			// Return the String representation.
			return name;
	}
	
	private static String bytesToStringArray(byte[] bytes, int offset) {
		String result = "";
		for (int b = offset; b < bytes.length; b++) {
			String hex = Integer.toHexString(bytes[b]&255);
			
			result += ("0x" + hex);
			
			if (b + 1 < bytes.length) {
				result += (",");
			}
		}
		return result;
	}
	
	private static String shortsToStringArray(byte[] bytes, int offset) {
		String result = "";
		String hex;
		int int2;
		
		// Stops before an odd trailing byte. Pairs are read high byte first here: {0x12,0x34}
		// gives 0x1234.
		for (int b = offset; b < bytes.length - 1; b+=2) {
			int2 = ((bytes[b]&255)<<8) | (bytes[b+1]&255);
			hex = Integer.toHexString(int2);
			
			result += ("0x" + hex);
			
			if (b + 2 < bytes.length - 1) {
				result += (",");
			}
		}
		return result;
	}
	
	/* Checks if this DICOM entity can be represented as a String */
	public static boolean isStringValue(
		byte[] bytes, 
		int offset) {
			for (int i = offset; i < bytes.length; i++) {
				// Accepts printable ASCII plus tab, LF and CR. A NUL is accepted only after the
				// first byte and only if every later byte is also NUL, so "AB\0\0" passes but
				// "\0AB" and "A\0B" fail. An empty range passes.
				if ((bytes[i] < 32 || (bytes[i] & 255) > 127) && bytes[i] != 9 && bytes[i] != 10 && bytes[i] != 13) {
	 
					if (bytes[i] == 0 && i > offset) {
						for (int o = i + 1; o < bytes.length; o++) {
							if (bytes[o] != 0) {
								return false;
							}
						}
						return true;
					}
					return false;
				}
			}
			return true;
	}
	
	public static String[] splitMultiValue(String multiValue) {
		// StringTokenizer skips empty tokens, so "a\\\\b" yields two values, not three.
		StringTokenizer tok = new StringTokenizer(multiValue, "\\");
		
		String[] result = new String[tok.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tok.nextToken();
		}
		return result;
	}

	public static int countValues(String multiValue) {
		// Null or blank gives 0. Otherwise empty values between backslashes are not counted.
		if (multiValue == null || multiValue.trim().length() < 1) {
			return 0;
		}
		
		return new StringTokenizer(multiValue, "\\").countTokens();
	}

	public static String getDescription(String dicomTag) {
		try {
			return getInfo(dicomTag)[2];
			
		} catch (Exception e) {
			return dicomTag;
		}
	}
	
	public static String getShortForm(String dicomTag) {
		String element = null;
		try {
			// Group at 3 to 7, element at 11 to 15, leading zeros removed: "[0x0010][0x0020]"
			// gives "10,20". Malformed input is returned unchanged.
			element = dicomTag.substring(3, 7);
			
			while (element.startsWith("0")) {
				element = element.substring(1);
			}
			
			String member = dicomTag.substring(11, 15);
			while (member.startsWith("0")) {
				member = member.substring(1);
			}
			
			element = element + "," + member;
		} catch (Exception e) {
			element = dicomTag;
		}
		
		return element;
	}

	public static String shortFormToLong(String shortForm) {
		String element = "0000";
		String member = "0000";
		
		try {
			StringTokenizer tok = new StringTokenizer(shortForm, ",");
			// Each part is left-padded to four digits: "10,20" gives "[0x0010][0x0020]". A missing
			// part stays "0000".
			element += tok.nextToken();
			element = element.substring(element.length() - 4);
			
			member += tok.nextToken();
			member = member.substring(member.length() - 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "[0x" + element + "][0x" + member + "]";
	}
	
	public static String getDicomType(String dicomTag) {
		String result = null;
		try {
			result = getInfo(dicomTag)[0];
			
		} catch (Exception e) {
			// Without a dictionary entry: element 0000 is a group length (UL). Private elements
			// 0x10 to 0xFF are creator strings (LO). Anything else is UN.
			if (dicomTag.endsWith("[0x0000]")) {
				result = "UL";
			} else if ((getDicomGroup(dicomTag) & 1) != 0) {
				try {
					int member = Integer.parseInt(dicomTag.substring(11, 15), 16);
					if (member >= 16 && member <= 255) {
						result = "LO";
					} else {
						result = "UN";
					}
				} catch (Exception ne) {
					result = "UN";
				}
			} else {
				result = "UN";
			}
		}
		
		return result;
	}

	public static boolean isDicomTag(String dicomTag) {
		// Only exact 16-character "[0x....][0x....]" text with hex groups passes.
		if (dicomTag == null || dicomTag.length() != 16) {
			return false;
		}
		
		int beg = 0;
		int end = 0;
		for (int i = 0; i < 2; i++) {
			end = beg + 8;
			String temp = dicomTag.substring(beg, end);
			beg = end;
			
			if (!temp.startsWith("[0x")) {
				return false;
			}
			if (!temp.endsWith("]")) {
				return false;
			}
			
			try {
				Integer.parseInt(temp.substring(3, 7), 16);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPrivateTag(String dicomTag) {
		if (!isDicomTag(dicomTag)) {
			return false;
		}
		return (Integer.parseInt(dicomTag.substring(3, 7), 16) & 1) == 1;
	}

	public static boolean isShortFormTag(String dicomTag) {
		try {
			StringTokenizer tok = new StringTokenizer(dicomTag, ",");
			if (tok.countTokens() != 2) {
				return false;
			}
			Integer.parseInt(tok.nextToken(), 16);
			Integer.parseInt(tok.nextToken(), 16);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInteger(String dicomTag) {
		return isNumericalType(getDicomType(dicomTag));
	}

	public static boolean isString(String dicomTag) {
		return isStringType(getDicomType(dicomTag));
	}

	public static boolean isUniqueID(String dicomTag) {
		return "UI".equals(getDicomType(dicomTag));
	}

	public static int getDicomGroup(String dicomTag) {
		try {
			// Aliases resolve to their long form first. Any failure gives group 0, which counts as
			// not private.
			return Integer.parseInt(getAllAliases(dicomTag)[0].substring(3, 7), 16);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String[] getModules(String type, int col) {
		Vector collector = new Vector<Object>();
		
		for (int m = 0; m < MODULES.length; m++) {
			String modType = MODULES[m][0][col];
			String modName = MODULES[m][0][0];
			// A leading "!" turns the column into an exclusion list: the module is taken when the
			// type is not in it and the list is not "*".
			if (modType.startsWith("!")) {
				String plain = modType.substring(1);
				if (!plain.equals(type) &&
					!plain.equals("*") &&
					!plain.startsWith(type + ",") &&
					!plain.endsWith("," + type) &&
					plain.indexOf("," + type + ",") <= 0) {
						
						collector.addElement(modName);
				}
				
			} else if (modType.equals(type) ||
				modType.equals("*") ||
				modType.equals(type + "*") ||
				modType.startsWith(type + ",") || 
				modType.startsWith(type + "*,") || 
				modType.endsWith("," + type) ||
				modType.endsWith("," + type + "*") ||
				modType.indexOf("," + type + ",") > 0 ||
				modType.indexOf("," + type + "*,") > 0) {
					
					collector.addElement(modName);
			}
		}
		
		// Flatten
		String[] result = new String[collector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)collector.elementAt(i);
		}
		
		return result;
	}

	public static String[] getParentModules(String type, String tag) {
		Vector collector = new Vector<Object>();

		// Columns 1 to 3 are searched in order. A module found in an earlier column is kept once
		// and not matched again.
		for (int col = 0; col < 3; col++) {
			String[] typeModules = getModules(type, col+1);
			for (int m = 0; m < typeModules.length; m++) {
				// No duplicates, please !
				if (collector.contains(typeModules[m])) {
					continue;
				}
				
				// Must match tag !
				String[] modTags = getModuleTags(typeModules[m]);
				for (int t = 0; t < modTags.length; t++) {
					if (modTags[t].equals(tag)) {
						collector.addElement(typeModules[m]);
						break;
					}
				}
			}
		}
		
		// Flatten
		String[] result = new String[collector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)collector.elementAt(i);
		}
		
		return result;
	}

	public static String[] getModuleTags(String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				
				// Row 0 of a module is its header (name at [0][0], type lists in columns 1 to 3).
				// Rows 1 onward are {tag, type, optional rule}.
				String[] result = new String[MODULES[m].length - 1];
				for (int i = 1; i < MODULES[m].length; i++) {
					result[i-1] = MODULES[m][i][0];
				}
				return result;
			}
		}
		
		return new String[0];
	}

	public static String getModuleTagType(String tag, String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				for (int i = 1; i < MODULES[m].length; i++) {
					if (MODULES[m][i][0].equals(tag)) {
						return MODULES[m][i][1];
					}
				}
				break;
			}
		}
		
		// "0" is the answer both for an unknown module and for a tag not in that module.
		return "0";
	}

	public static String getModuleTagRule(String tag, String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				for (int i = 1; i < MODULES[m].length; i++) {
					if (MODULES[m][i][0].equals(tag)) {
						if (MODULES[m][i].length > 2) {
							return MODULES[m][i][2];
						}
						return null;
					}
				}
				break;
			}
		}
		
		return null;
	}

	public static String[] getAllTagsOfType(String type, String rule) {
		String[] none = new String[0];
		if (type == null || rule == null) {
			return none;
		}
		
		String[] modules = getModules(type, 1);
		if (modules == null || modules.length == 0) {
			return none;
		}
		
		String[] tags;
		Vector collector = new Vector<Object>();
		
		for (int m = 0; m < modules.length; m++) {
			tags = getModuleTags(modules[m]);
			
			if (tags == null) {
				continue;
			}
			
			for (int i = 0; i < tags.length; i++) {
				// Only modules picked by column 1 are searched, and each tag's module type is
				// compared with the rule text.
				if (rule.equals(getModuleTagType(tags[i], modules[m]))) {
					collector.addElement(tags[i]);
				}
			}
		}
		
		// Flatten
		tags = new String[collector.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = (String)collector.elementAt(i);
		}
		
		return tags;
	}

	public static String[] getAllAliases(String dicomTag) {
		// Aliases are matched in lower case. For a "[0x" id only the first entry of each ALIASES
		// row is compared. An unknown id is returned alone, lower-cased.
		String id = dicomTag.trim().toLowerCase(NCaseUI.getSystemLocale());
		
		for (int i = 0; i < ALIASES.length; i++) {
			for (int a = 0; a < ALIASES[i].length; a++) {
				if (ALIASES[i][a].equals(id)) {
					return ALIASES[i];
				}
				if (id.startsWith("[0x")) {
					break;
				}
			}
		}
		
		String[] result = new String[1];
		result[0] = id;
		
		return result;
	}

	public static String getDicomName(String dicomTag) {
		if (isShortFormTag(dicomTag)) {
			return shortFormToLong(dicomTag);
		} else {
			return getAllAliases(dicomTag)[0];
		}
	}
}
