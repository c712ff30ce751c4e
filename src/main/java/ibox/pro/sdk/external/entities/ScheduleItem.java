package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * A regular payment schedule the server created.
 */
public class ScheduleItem extends AbstractEntity {
	private static final long serialVersionUID = -1984315750117404526L;

	public ScheduleItem(JSONObject json) {
		super(json);
	}
}
