<pMenu>
  <menuOption>
    <name>Sales overview</name>
    <source><sourceType>suffixUrl</sourceType><sourceContent>salesView.xml</sourceContent></source>
  </menuOption>
  <menuOption>
    <name>Sales by product</name>
    <source><sourceType>suffixUrl</sourceType><sourceContent>regionView.xml</sourceContent></source>
  </menuOption>
</pMenu>
