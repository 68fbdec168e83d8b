/*
 * Routes at launch from the onboarding step and current status saved in shared preferences. No
 * saved step opens login. The registered step opens MainActivity for inApartment or
 * NoApartmentMainActivity otherwise, and the proceed-choice step opens ProceedChoiceNewAccount.
 * Each of these branches finishes the splash so Back cannot reach it.
 */
package com.renreza.roomies.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.activities.onboarding.ProceedChoiceNewAccount;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.changeStatusBarColor(getWindow(), this, "Purple");

        // Checking for null first keeps the equals calls below from throwing when no step is
        // saved.
        if (SharedPreferenceUtilities.getStep(getApplicationContext()) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            this.finish();
        } else if(SharedPreferenceUtilities.getStep(getApplicationContext()).equals(Constants.STEP_REGISTERED)) {
            if (SharedPreferenceUtilities.getCurrentStatus(getApplicationContext()).equals("inApartment")) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, NoApartmentMainActivity.class));
            }
            this.finish();
        }else if(SharedPreferenceUtilities.getStep(getApplicationContext()).equals(Constants.STEP_PROCEED_CHOICE)){
            startActivity(new Intent(this, ProceedChoiceNewAccount.class));
            this.finish();
        }

    }

}
