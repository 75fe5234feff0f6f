package y.layout;

/**
 * Rates a label candidate.
 */
public interface ProfitModel {

  /** Returns the profit of the candidate; higher is better. */
  public double getProfit(LabelCandidate candidate);
}
