// Stand-in for the train mod's Station: its name.
package mtr.data;

public class Station {
    public final String name;

    public Station(String name) {
        this.name = name;
    }
}
