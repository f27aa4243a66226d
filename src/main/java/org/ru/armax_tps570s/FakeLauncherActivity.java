package org.ru.armax_tps570s;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Empty activity that is briefly enabled as a home screen candidate
 * so the default launcher choice can be reset.
 */

public class FakeLauncherActivity extends FlutterActivity {
    /**
     * Adds nothing beyond the base setup; only this activity's enabled state matters.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
    }
}
