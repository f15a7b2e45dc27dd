package am4.almeidajr;

/**
 * Editing the interests from the profile is InterestsActivity opened without extras: it loads and
 * saves the signed-in user's interests (Constants.TOKEN_USER), without the sign-up's step count and
 * back button, and returns home to the current mall.
 */
public class EditInterestActivity extends InterestsActivity {
}
