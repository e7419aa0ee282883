package oracle.cha.config;

/**
 * Component types of the monitored targets, as the repository stores them.
 */
public interface CHAConstants
{
  String COMPSTR_CW = "CLUSTERWARE";
  String COMPSTR_DB = "DATABASE";
}
