package org.obvorio.surveyui.actions;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.SharedClassObject;
import org.openide.windows.WindowManager;

/**
 * @brief Class to process command line parameters of the application
 *
 * The first default argument is taken as a project file to be opened at
 * start-up
 */
public class CLOptionProcessor extends OptionProcessor {

    /**
     * Collects the positional arguments that are not bound to any named option.
     */
    private Option openOption = Option.defaultArguments();

    /**
     * Return set of all options
     */
    @Override
    protected Set<Option> getOptions() {
        HashSet<Option> options = new HashSet<Option>();
        options.add( openOption);
        return options;
    }

    /**
     * Process command line parameters
     *
     * @param env SendOpts environment
     * @param optionValues Map of command line options and their parameters
     * @throws CommandException
     */
    @Override
    protected void process(Env env,
            Map<Option, String[]> optionValues) throws CommandException {
        File file;
        OpenProjectAction open;
        String[] filenames = optionValues.get( openOption);
        // Null when the command line has no positional arguments; only the first one is used and
        // the rest are ignored.
        if (filenames == null) {
            return;
        }
        if (filenames.length == 0) {
            return;
        }
        file = new File( filenames[0]);
        // Relative paths are resolved against the directory the command was issued from, as
        // reported by Env, not the JVM's working directory.
        if (!file.isAbsolute()) {
            file = new File( env.getCurrentDirectory(), filenames[0]);
        }
        // A missing file is ignored silently and no project is opened.
        if (!file.exists()) {
            return;
        }
        open = SharedClassObject.findObject(
                OpenProjectAction.class, true);
        open.dirname = "";
        open.fname = file.getAbsolutePath();
        // Reset so the file is read rather than a URL left by an earlier open(URL, boolean) call.
        open.fromStream = false;
        open.sample = false;
        // Opening is deferred until the main window exists, because options can be processed
        // before the UI is up.
        WindowManager.getDefault().invokeWhenUIReady( open);
    }
}
