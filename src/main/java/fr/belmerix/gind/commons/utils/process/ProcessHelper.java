package fr.belmerix.gind.commons.utils.process;

import java.util.Optional;

public class ProcessHelper {

    /** A live process whose command (its executable's path) matches the regex. */
    public static Optional<ProcessHandle> findProcess(String regex) {
        // matches needs the whole path to fit the regex; processes with no visible command are
        // skipped; with several matches any may come first.
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().command().map(c -> c.matches(regex)).orElse(false))
                .findFirst();
    }
}
