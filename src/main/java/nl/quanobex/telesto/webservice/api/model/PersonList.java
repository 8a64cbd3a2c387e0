/*
 * Reorders a list of persons against a search query so the closest matches come first, then caps
 * it at 300 entries. sort() reads the lowercased query and files the persons of resultList into
 * five buckets. It sorts each bucket with one of the two comparators and writes the buckets back
 * into resultList in rank order. containsInArray looks only at the three strongest buckets and
 * keeps a person from being filed twice. The buckets are rebuilt each time sort() runs with a
 * query.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PersonList extends SendableList<Person>
{
    /**
     * The cap applies only when a search query is set. With no query, sort() leaves resultList
     * untouched and uncapped.
     */
    private static final int MAX_PERSONS_IN_LIST = 300;
    
    /**
     * Buckets in rank order: full-name matches, a query word equal to the first name, a query word
     * equal to the last name, a first name starting with a query word, and the rest.
     */
    private LinkedList<Person> exactMatches;
    private LinkedList<Person> firstNameMatches;
    private LinkedList<Person> lastNameMatches;
    private LinkedList<Person> firstNameOtherMatches;
    private LinkedList<Person> lastNameOtherMatches;

    /**
     * Orders by first name, then last name, both ignoring case. A missing first or last name sorts
     * before a present one.
     */
    public static Comparator<Person> PersonFirstNameComparator = new Comparator<Person>()
    {
    	 @Override
         public int compare(Person aPerson1, Person aPerson2)
         {
    		 if(aPerson1.firstName == null && aPerson2.firstName == null)
    		 {
    			 return 0;
    		 }
             if(aPerson2.firstName == null)
             {
                 return 1;
             }
          
             if(aPerson1.firstName == null)
             {
                 return -1;
             }
             
             if (aPerson1.firstName.compareToIgnoreCase(aPerson2.firstName) != 0)
	         {
	    		 return aPerson1.firstName.compareToIgnoreCase(aPerson2.firstName);
	         }

             // Reached only when the first names are equal ignoring case, so "anna Smit" against
             // "Anna Bakker" is decided by last name, and Bakker comes first.
             if(aPerson1.name == null)
             {
            	 return aPerson2.name == null ? 0 : -1;
             }
             
             if(aPerson2.name == null)
             {
                 return 1;
             }
             
	         return aPerson1.name.compareToIgnoreCase(aPerson2.name);

         }
    };
    
    /**
     * Orders by last name, then first name, ignoring case. Missing names sort first.
     */
    public static Comparator<Person> PersonLastNameComparator = new Comparator<Person>()
    {
    	 @Override
         public int compare(Person aPerson1, Person aPerson2)
         {
             if(aPerson1.name == null && aPerson2.name == null)
             {
                 return 0;
             }

             if(aPerson1.name == null)
             {
                 return -1;
             }
          
             if(aPerson2.name == null)
             {
                 return 1;
             }

             if (aPerson1.name.compareToIgnoreCase(aPerson2.name) != 0)
	         {
	    		 return aPerson1.name.compareToIgnoreCase(aPerson2.name);
	         }
             
             if(aPerson1.firstName == null)
             {
                 return aPerson2.firstName == null ? 0 : -1;
             }

             if(aPerson2.firstName == null)
             {
                 return 1;
             }
             
	         return aPerson1.firstName.compareToIgnoreCase(aPerson2.firstName);

         }
    };
    
    public PersonList()
    {
        super();
    }

    /**
     * Creates a new PersonList which will also be sorted
     */
    public PersonList(List<Person> listOfPersons)
    {
        super(listOfPersons);
    }

	/**
	 * Creates a new Person List which will also be sorted.
	 * 
	 * @param listOfPersons - The Person List.
	 * @param aSearchQuery  - The search query.
	 */
	public PersonList(List<Person> listOfPersons, String aSearchQuery)
	{
		super(listOfPersons, aSearchQuery);
	}

	/**
	 * Checks if the given person is in an array.
	 * 
	 * @param p - The person.
	 * @return TRUE if this person is found in an arraylist.
	 */
    public boolean containsInArray(Person p)
	{
		// The buckets are null until sort() has run with a query, so calling this earlier throws
		// NullPointerException. Lookups go through Person.equals, and the two OtherMatches buckets
		// are not searched.
		if(firstNameMatches.contains(p))
		{
			return true;
		}

		if(lastNameMatches.contains(p))
		{
			return true;
		}

		return exactMatches.contains(p);
	}
    
    @Override
    protected void sort()
    {
        // getSearchQuery lowercases the query, which the startsWith test below depends on because
        // it compares against a lowercased first name.
        if(this.getSearchQuery() != null)
        {
            initialiseLists();
        
            String searchQuery = this.getSearchQuery();
            String []splittedQueries = searchQuery.split(" ");
            
            for(Person person : resultList)
            {
                if(person.firstName!= null && person.name != null)
                {
                    final String absoluteExactMatch = person.firstName + " " + person.name;

					/*
                     * Create absolute exact match by reversing the first and last name
					 */
			        final String absoluteExactMatchReversed = person.name + " " + person.firstName;

                    // Either name order counts as exact, ignoring case. For example, first name
                    // Anna with name Vries matches both "anna vries" and "vries anna", and the
                    // prefix plays no part.
                    if(absoluteExactMatch.equalsIgnoreCase(searchQuery) || absoluteExactMatchReversed.equalsIgnoreCase(searchQuery) )
                    {
                        exactMatches.addLast(person);
                    }
                    else
                    {
						boolean FirstNameExactMatch = false;
						boolean LastNameExactMatch = false;
						
						// A first-name hit wins over a last-name hit. For the query "anna bakker",
						// Anna Vries goes to firstNameMatches and Sara Bakker to lastNameMatches.
						for(String query : splittedQueries)
						{
							if(person.firstName != null && query.equalsIgnoreCase(person.firstName))
							{
								FirstNameExactMatch = true;
							}
							
							if(person.name != null && query.equalsIgnoreCase(person.name))
							{
								LastNameExactMatch = true;
							}
						}
						
						if(FirstNameExactMatch)
						{
							// Because containsInArray uses Person.equals, a person equal to one
							// already filed is skipped here, and the check further down then drops
							// it from the result altogether.
							if(!containsInArray(person))
							{
								firstNameMatches.add(person);
							}
						}
						else
						{
							if(LastNameExactMatch )
                            {
                                if(!containsInArray(person))
                                {
                                    lastNameMatches.addLast(person);
                                }
                            }
						}
                       
                    }
                }
                
                // Persons with a missing first or last name reach only this step.
                if(!containsInArray(person))
                {
	                boolean firstMatch = false;
	                
	                for(String query : splittedQueries)
	                {
	                    // Repeated spaces in the query yield empty words, and startsWith("") is
	                    // true for any first name, so the empty check keeps them from marking
	                    // every person. The words are already lowercase, so the match ignores
	                    // case.
	                    if( !query.isEmpty() && person.firstName != null && person.firstName.toLowerCase().startsWith(query) )
	                    {
	                        firstMatch = true;
	
	                    }
	                }
	            
	                if(!firstMatch)
	                {
	                	// Everyone else lands here, including persons who match nothing, so the
	                	// result is reordered rather than filtered.
	                	lastNameOtherMatches.add(person);
	                }
                    else
                    {
                        firstNameOtherMatches.add(person);
                   	}
                }
            }        
          
            Collections.sort(exactMatches, PersonFirstNameComparator);
            Collections.sort(firstNameMatches, PersonFirstNameComparator);
            Collections.sort(lastNameMatches, PersonFirstNameComparator);
            Collections.sort(firstNameOtherMatches, PersonFirstNameComparator);
            // Only this last bucket is ordered by last name first.
            Collections.sort(lastNameOtherMatches, PersonLastNameComparator);
            
            LinkedList<Person> list = new LinkedList<Person>();
            list.addAll(exactMatches);
            list.addAll(firstNameMatches);
            list.addAll(lastNameMatches);
            list.addAll(firstNameOtherMatches);
            list.addAll(lastNameOtherMatches);
            
            // resultList is refilled in place only after the loop that iterated over it. With 350
            // persons, only the first 300 of the ranked list stay, so the cut falls on the weakest
            // bucket first.
            resultList.clear();
            if(list.size() <= MAX_PERSONS_IN_LIST)
            {
            	resultList.addAll(list);
            }
            else
            {
            	resultList.addAll(list.subList(0, MAX_PERSONS_IN_LIST));
            }
        }
    }
    
    private String getSearchQuery()
    {
    	return searchQuery != null ? searchQuery.toLowerCase() : null;
    }

	/**
     * Creates the empty match lists used while sorting.
     */
    private void initialiseLists()
    {
        exactMatches            = new LinkedList<Person>();
        firstNameMatches        = new LinkedList<Person>();
        lastNameMatches         = new LinkedList<Person>();
        firstNameOtherMatches   = new LinkedList<Person>();
        lastNameOtherMatches    = new LinkedList<Person>();
    }
}
