/*
 * Holds the fields that list items in the app share: id, name, company id and info.
 */
package jp.co.quabelix.pina;

public class SENAData {
	public static class SENAItem {
		public String id;
		public String name;
		public String companyId;
		public String info;
		
		public SENAItem() {}
		
		public SENAItem(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public SENAItem(String companyId, String id, String name) {
			this.companyId = companyId;
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Checks for a marker substring inside the id; a null id counts as neither a facility nor
		 * a station.
		 */
		public boolean isFacility() {
			return this.id != null && this.id.contains("_fa_");
		}

		public boolean isStation() {
			return this.id != null && this.id.contains("_st_");
		}

	}
}
