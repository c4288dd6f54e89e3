/*
 * Mutable bean for one relationship entry: the processor sets table to the target entity, with and
 * via to the source entity and attribute, and has to the type or null.
 */
package com.torneno.requirementscapture.datamodel.dto;

public final class RelationshipDefinition {
	private String table;
	private String has;
	private String with;
	private String via;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getHas() {
		return has;
	}

	public void setHas(String has) {
		this.has = has;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}
}
