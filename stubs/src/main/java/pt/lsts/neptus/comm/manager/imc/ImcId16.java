// Stand-in for Neptus's IMC address (pt.lsts.neptus.comm.manager.imc): a system's 16-bit id.
package pt.lsts.neptus.comm.manager.imc;

public class ImcId16 {

	private final int id;

	public ImcId16(int id) {
		this.id = id & 0xFFFF;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImcId16 && ((ImcId16) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return String.format("%02X:%02X", id >> 8, id & 0xFF);
	}
}
