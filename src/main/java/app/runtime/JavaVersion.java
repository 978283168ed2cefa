/*
 * Reads the running JVM's version once into a static field and exposes it as a major number and as
 * a Java 9 check.
 */
package app.runtime;

public class JavaVersion {
	
	public static final int javaVersion = determineJavaVersion();

	public static int determineJavaVersion() {
		// legacy versions such as 1.8 carry the major version after the leading 1
		String version = System.getProperty("java.version");
		String[] numbers = version.split("[._]");
		int major = Integer.parseInt(numbers[0]);
		int minor;
		// For "1.8.0_292" the split gives [1, 8, 0, 292] and 8 is returned; for "17.0.1" the first
		// part, 17, is returned.
		if (major == 1 && numbers.length > 1)
			minor = Integer.parseInt(numbers[1]);
		else
			minor = major;
        return minor;
	}

	public static int getJavaVersion() {
		return javaVersion;
	}
	
	public static boolean isJava9OrNewer() {
		return javaVersion >= 9;
	}
}
