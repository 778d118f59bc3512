/*
 * Creates a CTIDriver by reflection. A null host loads the class named by the system property
 * jp.fenvalor.cti.direct through its no-argument constructor. Any other host loads the class named
 * by jp.fenvalor.cti.driver through a constructor taking the host and port. Any failure comes back
 * as a RuntimeException.
 */
package jp.fenvalor.cti;

import java.lang.reflect.Constructor;

/**
 * ドライバマネージャです。
 */
public class CTIDriverManager {
	private CTIDriverManager() {
	}

	/**
	 * ドライバを作成します。
	 * @param host 接続先ホスト、nullの場合は直接ドライバを使用
	 * @param port 接続先ポート
	 * @return CTIDriver
	 */
	public static CTIDriver createDriverFor(String host, int port) {
		try {
			if (host == null) {
				String className = System.getProperty("jp.fenvalor.cti.direct",
						"jp.fenvalor.cti.ctip.server.DirectDriver");
				Class clazz = Class.forName(className);
				return (CTIDriver) clazz.newInstance();
			}
			String className = System.getProperty("jp.fenvalor.cti.driver",
					"jp.fenvalor.cti.ctip.driver.CTIPDriver");
			Class clazz = Class.forName(className);
			// A driver class used for a remote host must declare a public (String, int)
			// constructor, or getConstructor fails.
			Constructor constructor = clazz.getConstructor(String.class, int.class);
			return (CTIDriver) constructor.newInstance(host, port);
		} catch (Exception e) {
			throw new RuntimeException("CSSJドライバを作成できません", e);
		}
	}
}
