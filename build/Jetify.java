// Converts support-library AARs to androidx with the jetifier processor: java -cp <jetifier jars> build/Jetify.java IN_DIR OUT_DIR
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        Set<FileMapping> mappings = new HashSet<>();
        for (File aar : in.listFiles((dir, name) -> name.endsWith(".aar"))) {
            mappings.add(new FileMapping(aar, new File(out, aar.getName())));
        }
        // Third flag: a type missing from the mappings (material-calendarview keeps a class in an
        // old support package of its own) is let through instead of failing the conversion.
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false,
                null, TimestampsPolicy.Companion.getKEEP_PREVIOUS()).transform2(mappings, true, false);
    }
}
