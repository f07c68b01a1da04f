/*
 * Value object for a device's address and name, compared and hashed on both fields.
 */
package app.pos.transaction;

public class DeviceInfo2 {

	private String address;
	private String name;

	public DeviceInfo2() {
		// Default
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeviceInfo2 that = (DeviceInfo2) o;

		// A null field equals only a null field in the other object.
		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		return name != null ? name.equals(that.name) : that.name == null;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0; e.g. a null address and a name hashing to 7 give 31*0+7 = 7.
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}
