// Stand-in for Neptus's vehicle state (pt.lsts.neptus.mp): position, attitude and speeds taken from an EstimatedState.
package pt.lsts.neptus.mp;

import java.io.Serializable;

import pt.lsts.imc.EstimatedState;
import pt.lsts.neptus.types.coord.LocationType;

public class SystemPositionAndAttitude implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LocationType position;
	private final double altitude, yaw, u, vx, vy;

	public SystemPositionAndAttitude(EstimatedState state) {
		position = new LocationType(Math.toDegrees(state.getLat()), Math.toDegrees(state.getLon()));
		position.setHeight(state.getDouble("height"));
		position.translatePosition(state.getX(), state.getY(), state.getDouble("z"));
		position.convertToAbsoluteLatLonDepth();
		altitude = state.getDouble("alt");
		yaw = state.getDouble("psi");
		u = state.getDouble("u");
		vx = state.getDouble("vx");
		vy = state.getDouble("vy");
	}

	public LocationType getPosition() {
		return position;
	}

	/** Altitude over the bottom in metres; -1 when invalid. */
	public double getAltitude() {
		return altitude;
	}

	public double getYaw() {
		return yaw;
	}

	public double getU() {
		return u;
	}

	public double getVx() {
		return vx;
	}

	public double getVy() {
		return vy;
	}
}
