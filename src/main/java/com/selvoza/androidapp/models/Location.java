/*
 * Location id with a static nested Address of street, city, state, country and postal fields.
 */
package com.selvoza.androidapp.models;

public class Location{
	public String id = "";

	public static class Address {
		public String city;
		public String state;
		public String country;
		public String line1;
		public String line2;
		public String postal_code;
	}
}
