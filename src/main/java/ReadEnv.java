/*
 * Copies the process's environment variables into a new Properties object.
 */
import java.util.Properties;

public class ReadEnv {

   public static Properties getEnvVars() {
      Properties envVars = new Properties();
      envVars.putAll(System.getenv());
      return envVars;
   }

}
