package net.vellaren.modules.user.entity;

import java.util.Date;

import lombok.Data;

/**
 * user_token表的一行
 */
@Data
public class UserToken {
	/**
	 * All fields are objects, so any of them may be null, for example before an insert.
	 */
	private Integer id;

	private String userName;

	private String token;

	private Date createTime;

	private Date expireTime;
}
