/*
 * Holds a Context and a plurals resource id, and resolves the quantity string through the
 * context's Resources on each call.
 */
package android.content.res;

import android.content.Context;

/**
 * A plurals resource, looked up by quantity.
 */
public class PluralResource {

	private final Context context;
	private final int id;

	public PluralResource(Context context, int id) {
		this.context = context;
		this.id = id;
	}

	public String getQuantityString(int quantity, Object... formatArgs) {
		return context.getResources().getQuantityString(id, quantity, formatArgs);
	}
}
