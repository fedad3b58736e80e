package oracle.xdo.delivery;

import java.util.Hashtable;

/**
  * This interface defines the usual property handling for Property Implemented Classes.
  */
public interface PropertyHandler
{
    public static final String RCS_ID = "$Header$";

    /**
      * Add multiple properties in one step.
      * Existing properties will be overridden by new properties.
      * @param pProperties properties represented as a Hashtable
      */
    public void addProperties( Hashtable pProperties );


    /**
      * Add multiple properties in one step.
      * @param pProperties properties represented as a Hashtable
      * @param pOverride Existing properties will be overridden by new properties if set true.
      */
    public void addProperties( Hashtable pProperties, boolean pOverride ); 

    /**
      * Adds a single property.
      * Existing property will be overridden by the new property.
      * @param pName Name of the property. Name-value comibnation will be unique.
      * @param pValue Instance fo the property value object. This must reflect the object data type indicated by Property
      */
    public void addProperty( String pName, Object pValue );


    /**
      * Returns a property.
      * @param pOID the ID of the property. Use those values from Properties interface.
      */
    public Object getProperty( String pOID );

    /**
      * Returns all the properties in the Hashtable format. 
      * Hashtable is a name value pair dataset.
      * Object is the name or the OID of the property
      * Object is the value or the data-value of the property
      * @return Hashtable the properties
      */
    public Hashtable getProperties();


    /**
      * Validates whether mandatory properties are populated or not. 
      * If there is an error, it throws DeliveryException
      */
    public void validateProperties() throws MissingRequiredPropertyException,
                                            InvalidPropertyValueException, UndefinedPropertyException;


    /**
      * Get the property value in the <code>int</code> format for the OID parameter.
      * If not found, returns zero;
      * @param pOID the ID of the property. Use those values from Properties interface.
      * @return int value of the property.
      */
    public int getIntegerProperty( String pOID );


    /**
      * Get the property value in the <code>int</code> format for the OID parameter.
      * @param pOID the ID of the property. Use those values from Properties interface.
      * @param pDefaultValue the default value to return if not found.
      * @return int value of the property.
      */
    public int getIntegerProperty( String pOID, int pDefaultValue );


    /**
      * Get the property value in the <code>boolean</code> format for the OID parameter.
      * If not found, returns false.
      * @param pOID the ID of the property. Use those values from Properties interface.
      * @return boolean value of the property.
      */
    public boolean getBooleanProperty( String pOID );


    /**
      * Get the property value in the <code>boolean</code> format for the OID parameter.
      * @param pOID the ID of the property. Use those values from Properties interface.
      * @param pDefaultValue the default value to return if not found.
      * @return boolean value of the property.
      */
    public boolean getBooleanProperty( String pOID, boolean pDefaultValue );


    /**
      * Get the property value in the <code>String</code> format for the OID parameter.
      * If not found, returns null;
      * @param pOID the ID of the property. Use those values from Properties interface.
      * @return String value of the property.
      */
    public String getStringProperty( String pOID );
    
    /**
      * Remove a property value by specifying the OID parameter.
      * If not found, does nothing.
      * @param pOID the ID of the property. Use those values from Properties interface.
      */
    public void removeProperty( String pOID );
}
