package net.vellaren.proxyclient.entity;

import lombok.Data;

/**
 * Server收发的一行JSON
 */
@Data
public class RequestEntity {
	/**
	 * Has the same two fields as ResponseEntity, so the same JSON object maps onto either class.
	 */
	private String id;

	private String cmd;
}
