/*
 * Marker interface for A/B test listeners; it declares no methods.
 */
package app.upload;

public interface AbTestListener {

}
