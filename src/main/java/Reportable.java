/**
 * Gives a component's current state as a one-line status string.
 */
public interface Reportable {
  public String status();
}
