/*
 * Base for named commands: the subclass passes its name to the constructor for case-insensitive
 * lookup and implements execute to return a reply string.
 */
package com.belsato.vh.device.asthmapolis;

public abstract class Command {
    protected String name = "";

    /**
     * @param commandName the name of the command
     */
    Command(String commandName) {
        this.name = commandName;
    }

    abstract public String execute(String parameters)
		throws Exception;

    @Override
    public String toString() {
        return name;
    }
}
