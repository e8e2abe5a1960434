// Test helper: the program that a jar update starts; it writes its arguments to started.txt in its working folder.
public class Mainclass {
    public static void main(String[] args) throws Exception {
        java.nio.file.Files.writeString(java.nio.file.Path.of("started.txt"), String.join(" ", args));
    }
}
