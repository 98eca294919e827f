/*
 * Holds the current onboarding step, one of seven; PAGE_COUNT equals the number of steps.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

public final class OnboardingFlow {

  public static final int PAGE_COUNT = Step.values().length;

  public Step current;

  public final boolean is(Step step) {
    return current == step;
  }

  public enum Step {
    WELCOME,
    TIPS,
    TERMS,
    ENVIRONMENT,
    IMPORT,
    ADD,
    DONE
  }

}
