/*
 * Parses one braced configuration string into a logger section and an ordered list of host
 * sections; each host can carry a [TLS] sub-section. Communication and the engine base classes
 * read links and logging settings from it, and Section treats the literal value "null" as absent.
 */
package cn.torbenia.configuration;

import cn.torbenia.exceptions.TAException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置文本解析: {[LOGGER];logsw=..;logPath=..;[HOST 1];hsmModel=..;host=..;linkNum=..;port=..;timeout=..;
 * socketProtocol=..;[TLS];keystorefile=..;[HOST 2];...;} 以 ; 分隔, [名称] 开始一节, [TLS] 属于其前的 [HOST n]
 */
public class Configuration {

	/**
	 * 配置中的一节: 名称及其 key=value
	 */
	public static class Section {
		private final String name;
		private final Map<String, String> items = new HashMap<String, String>();
		/**
		 * Set only on host sections, by a [TLS] header that follows them; a second [TLS] replaces
		 * the first.
		 */
		private Section tls = null;

		Section(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * 取值; 未配置或为 "null" 时返回 null
		 */
		public String get(String key) {
			String value = items.get(key);
			return "null".equals(value) ? null : value;
		}

		public Section getTls() {
			return tls;
		}
	}

	/**
	 * Present even without a [LOGGER] header, so its lookups return null and logging stays off.
	 */
	private Section logger = new Section("LOGGER");

	private final List<Section> hosts = new ArrayList<Section>();

	private Configuration() {
	}

	public static Configuration getInstance(String configure) throws TAException {
		String text = configure == null ? "" : configure.trim();
		if (!text.startsWith("{") || !text.endsWith("}"))
			throw new TAException("Configure format error: " + configure);
		Configuration con = new Configuration();
		Section current = null;
		// Values cannot contain ';'; empty items and items without '=' are skipped.
		for (String item : text.substring(1, text.length() - 1).split(";")) {
			item = item.trim();
			if (item.startsWith("[") && item.endsWith("]")) {
				String name = item.substring(1, item.length() - 1).trim();
				// Header names are compared case-insensitively. Any header other than LOGGER or
				// TLS starts a new host, whatever its name, and hosts keep their order, so the
				// first one becomes the primary.
				if ("LOGGER".equalsIgnoreCase(name)) {
					current = con.logger;
				} else if ("TLS".equalsIgnoreCase(name)) {
					if (con.hosts.isEmpty())
						throw new TAException("Configure [TLS] without [HOST].");
					current = new Section(name);
					con.hosts.get(con.hosts.size() - 1).tls = current;
				} else {
					current = new Section(name);
					con.hosts.add(current);
				}
			} else if (item.contains("=") && current != null) {
				int i = item.indexOf('=');
				current.items.put(item.substring(0, i).trim(), item.substring(i + 1).trim());
			}
		}
		if (con.hosts.isEmpty())
			throw new TAException("Configure has no [HOST].");
		return con;
	}

	public Section getLogger() {
		return logger;
	}

	public List<Section> getHosts() {
		return hosts;
	}

	@Override
	public void finalize() {
		// getHosts returns this same list, so a caller holding it sees it empty afterwards.
		hosts.clear();
		logger = new Section("LOGGER");
	}
}
