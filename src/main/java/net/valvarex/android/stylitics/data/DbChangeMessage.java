/*
 * Immutable record of one database change: the table name, whether it was an insert, update or
 * delete, and the affected object as an untyped value that readers must cast.
 */
package net.valvarex.android.stylitics.data;

public class DbChangeMessage {
	public static enum ACTION {
		Insert, Update, Delete
	};

	final String tableName;
	final Object what;
	final ACTION actionType;

	public DbChangeMessage(String tableName, ACTION actionType, Object what) {
		this.tableName = tableName;
		this.what = what;
		this.actionType = actionType;
	}

	public String getTableName() {
		return tableName;
	}

	public Object getWhat() {
		return what;
	}

	public ACTION getAction() {
		return actionType;
	}
}
