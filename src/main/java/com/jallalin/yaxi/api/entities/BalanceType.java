package com.jallalin.yaxi.api.entities;

import java.io.Serializable;

/**
 * One kind of balance in the passenger's launching info.
 */
public class BalanceType implements Serializable {

	private static final long	serialVersionUID	= 1L;
}
