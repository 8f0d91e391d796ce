/*
 * Launches the program by showing a new Updater window.
 */
package ObriVex;

public class ObriVex_2 {

    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        new Updater().setVisible(true);
    }
    
}
