package com.rentavan.clevx.otg.android;

import static com.rentavan.clevx.otg.android.UsbHost.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.ScanningFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the app from the launcher under Robolectric and prints each screen it shows. With
 * -Dphone=DIR that folder's content is the phone's external storage; with -Dusb=DIR a drive
 * holding that folder's content is plugged in, and the system's part is played until the app
 * waits for the user. Run: mvn test -Dtest=StartExample [-Dphone=DIR] [-Dusb=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws IOException {
        if (System.getProperty("phone") != null) {
            copyInto(new File(System.getProperty("phone")).toPath(), phone().toPath());
        }
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        print(activity);
        if (System.getProperty("usb") != null) {
            attach(controller, new File(System.getProperty("usb")).getAbsoluteFile());
            waitFor(() -> screen(activity) instanceof ScanningFragment);
            print(activity);
            waitFor(() -> screen(activity) instanceof ChooseSourceFragment);
            print(activity);
        }
    }

    private static void copyInto(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }

    private static void print(MainActivity activity) {
        System.out.println("== " + screen(activity).getClass().getSimpleName());
        print(screen(activity).getView());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
