/*
 * Contract for saving a Properties set; implementations may throw IOException.
 */
package ncase.util;

import java.io.IOException;
import java.util.Properties;

public interface PropsManager
{
	public void saveUserProps(Properties p) throws IOException;
}
