/*
 * Describes one billable item, its product id and whether it is a one-time product or a
 * subscription. IabActivity receives it as a Serializable intent extra.
 */
package iab;

import com.android.billingclient.api.BillingClient;

import java.io.Serializable;

public class Sku implements Serializable {

	public enum Type {

		PRODUCT, SUBSCRIPTION;

		/**
		 * Maps SUBSCRIPTION to BillingClient.ProductType.SUBS and PRODUCT to INAPP for billing
		 * queries.
		 */
		public String dick_type() {
			switch (this) {
				case SUBSCRIPTION:
					return BillingClient.ProductType.SUBS;
				case PRODUCT:
					return BillingClient.ProductType.INAPP;
				default:
					return null;
			}
		}

	}

	private static final long serialVersionUID = 0L;

	public final String id;

	public final Type type;

	public Sku(String id, Type type) {
		super();
		this.id = id;
		this.type = type;
	}

	public String generate_developer_payload() {
		return null;
	}

	public boolean verify_developer_payload(String dev_payload) {
		return false;
	}

}
