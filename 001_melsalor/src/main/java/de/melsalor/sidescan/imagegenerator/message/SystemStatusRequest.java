/*
 * Has no fields, so the type itself is the whole request.
 */
package de.melsalor.sidescan.imagegenerator.message;

public class SystemStatusRequest {
}
